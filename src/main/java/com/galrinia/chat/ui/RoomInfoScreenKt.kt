package com.galrinia.chat.ui
