package com.galrinia.chat.ui

/**
 * The shared avatar palette: a label always maps to the same background color.
 */
object AvatarPalette {
    /**
     * Must equal the number of COLORS entries, or index() can point past the array.
     */
    const val SIZE: Int = 50

    private val COLORS: LongArray = longArrayOf(
        0xFF932525, 0xFF28713D, 0xFF671C9C, 0xFF7A6F1F, 0xFF307988, 0xFF821751,
        0xFF398321, 0xFF2B2871, 0xFF9C471C, 0xFF1F7A58, 0xFF813088, 0xFF647915,
        0xFF255C93, 0xFF712837, 0xFF188621, 0xFF411F7A, 0xFF886B30, 0xFF17827E,
        0xFF932577, 0xFF497128, 0xFF1C319C, 0xFF7A2A1F, 0xFF2E8452, 0xFF631782,
        0xFF76761E, 0xFF285C71, 0xFF9C1C51, 0xFF2A7A1F, 0xFF3F3088, 0xFF824817,
        0xFF21836A, 0xFF71286E, 0xFF5B7E16, 0xFF1F417A, 0xFF883037, 0xFF17822E,
        0xFF5C2593, 0xFF716228, 0xFF18818B, 0xFF7A1F57, 0xFF48802D, 0xFF171B82,
        0xFF934125, 0xFF287150, 0xFF871C9C, 0xFF6E7A1F, 0xFF306388, 0xFF821736,
        0xFF228722, 0xFF3E2871,
    )

    const val TEXT_COLOR: Long = 0xFFFFFFFF

    /** 1-based palette index [1..SIZE] for a (non-null) label. */
    fun index(label: String): Int {
        var sum = 0L
        for (ch in label) sum += ch.code.toLong()
        // Sum of UTF-16 code units, kept non-negative, so index() returns 1..SIZE. Example: "AB"
        // gives 65+66=131, 131 % 50 = 31, index 32. An empty label gives index 1.
        return (sum % SIZE).toInt() + 1
    }

    /** Background color (ARGB Long) for a (non-null) label. */
    fun colorFor(label: String): Long = COLORS[index(label) - 1]

    /**
     * Takes the same 1-based index as index(); 0 or anything above SIZE throws.
     */
    internal fun colorAt(index: Int): Long = COLORS[index - 1]
}
