package com.galrinia.chat.xmpp

import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.XmlElement
import org.jivesoftware.smack.parsing.StandardExtensionElementProvider
import org.jivesoftware.smack.provider.ProviderManager

/**
 * Mini‑XEPs. Source de vérité des namespaces + parsing des extensions de message.
 * Toutes les structures parsées valident les identifiants (charset restreint, ≤128)
 * → jamais d'injection. Les réactions et éditions portent leur texte dans le corps
 * du message.
 */
object XmppMessageActions {
    const val NS_REPLY = "urn:xmpp:reply:0"
    const val NS_MARKERS = "urn:xmpp:chat-markers:0"
    const val NS_FORWARD = "urn:xmpp:forward:0"
    const val NS_REACTION = "zextras:xmpp:reaction:0"
    const val NS_RETRACT = "urn:esl:message-retract-by-stanza-id:0"
    const val NS_EDIT = "zextras:xmpp:edit:0"
    const val NS_FASTEN = "urn:xmpp:fasten:0"

    /**
     * Anchored by matches(): 1 to 128 chars, and the first must be alphanumeric, so "a.b-1" passes
     * while "", "-x" and a 129-char id fail.
     */
    private val SAFE_ID = Regex("[0-9A-Za-z][0-9A-Za-z._:-]{0,127}")

    /** Un identifiant (→ XML) accepté : charset strict + longueur bornée (anti-injection). */
    fun isSafeId(id: String?): Boolean = id != null && SAFE_ID.matches(id)

    /**
     * Enregistre [StandardExtensionElementProvider.INSTANCE] sur la clé (apply-to, NS_FASTEN).
     * Les sous-éléments (reaction/retract/edit) restent de simples [StandardExtensionElement]
     * qu'on valide nous-mêmes à la réception.
     */
    fun registerProviders() {
        // Keyed on (element name, namespace); parse() only reads apply-to when it arrives as a
        // StandardExtensionElement.
        ProviderManager.addExtensionProvider(
            "apply-to", NS_FASTEN, StandardExtensionElementProvider.INSTANCE
        )
    }

    /**
     * Parse les extensions d'un message. [body] sert aux [MessageFastening.Reaction] et
     * [MessageFastening.Edit] (le texte y est porté). Tolère absence/mal-formation :
     * `null`/`false`.
     */
    fun parse(extensions: List<XmlElement>, body: String?): MessageActionInfo {
        var replyTo: String? = null
        var fastening: MessageFastening? = null
        // Repeated <retracted> elements are harmless; any one of them sets the flag.
        var retracted = false
        var forwarded = false
        for (xe in extensions) {
            when {
                // <forwarded> (XEP-0297) : marqueur « transféré », détecté par (name, namespace).
                xe.elementName == "forwarded" && xe.namespace == NS_FORWARD -> forwarded = true
                // The forwarded check comes first and matches by name and namespace only, so it
                // works whatever element class the provider produced.
                xe is StandardExtensionElement -> when {
                    // <reply> (XEP-0461) : réponse ancrée (id) — gardé par allow-list.
                    xe.elementName == "reply" && xe.namespace == NS_REPLY -> if (replyTo == null) {
                        // Seule la première référence <reply> est prise en compte.
                        replyTo = xe.getAttributeValue("id")?.takeIf { isSafeId(it) }
                    }

                    // <retracted> nu → message supprimé.
                    xe.elementName == "retracted" && xe.namespace == NS_RETRACT -> retracted = true

                    // <apply-to> (XEP-0422, ns=fasten) : premier gagnant, ids allow-listés.
                    xe.elementName == "apply-to" && xe.namespace == NS_FASTEN && fastening == null ->
                        fastening = parseApplyTo(xe, body)
                }
            }
        }
        // With no extensions this returns null, null, false, false.
        return MessageActionInfo(replyTo, fastening, retracted, forwarded)
    }

    private fun parseApplyTo(ap: StandardExtensionElement, body: String?): MessageFastening? {
        // A missing or disallowed target drops the whole fastening, whereas a bad parent-id only
        // becomes null.
        val target = ap.getAttributeValue("id")?.takeIf { isSafeId(it) } ?: return null
        // parent-id optionnel, ignoré s'il ne passe pas l'allow-list.
        val parentId = ap.getAttributeValue("parent-id")?.takeIf { isSafeId(it) }
        // Branch order decides between sub-actions: an apply-to holding both reaction and retract
        // becomes a Reaction.
        return when {
            // Réaction : texte court dans le body, rejeté s'il dépasse 16 unités
            // ou contient un saut de ligne.
            ap.getFirstElement("reaction", NS_REACTION) != null -> {
                // Without a body there is no reaction text, so the reaction is dropped.
                val v = body ?: return null
                // length counts UTF-16 units, so an emoji built from surrogate pairs uses 2 per
                // code point; one with 9 code points already exceeds 16.
                if (v.length > 16 || v.contains('\n')) null else MessageFastening.Reaction(target, v)
            }

            // Suppression : cible + parent-id éventuel.
            ap.getFirstElement("retract", NS_RETRACT) != null -> MessageFastening.Retract(target, parentId)

            // Édition : le nouveau texte est porté par le body ; ignorée s'il est vide.
            ap.getFirstElement("edit", NS_EDIT) != null ->
                body?.takeIf { it.isNotBlank() }?.let { MessageFastening.Edit(target, parentId, it) }

            else -> null // apply-to sans sous-action reconnue : ignoré
        }
    }

    /** Construit `<reply id to='originalSenderJid/roomJid'/>` (XEP-0461). */
    fun replyElement(originalStanzaId: String, originalSenderJid: String, roomJid: String): StandardExtensionElement =
        StandardExtensionElement.builder("reply", NS_REPLY)
            .addAttribute("id", originalStanzaId)
            .addAttribute("to", "$originalSenderJid/$roomJid").build()

    /** `<markable/>` (chat-markers) : déclare le message marquable. */
    fun markableElement(): StandardExtensionElement = StandardExtensionElement.builder("markable", NS_MARKERS).build()

    // ----- Émission (XEP-0422, ns=fasten) -----

    /**
     * Réaction :
     * `<apply-to id><reaction xmlns='zextras:xmpp:reaction:0'/><external name='body'/></apply-to>` ;
     * la réaction va dans `<body>`.
     */
    fun reactionElement(originalStanzaId: String): StandardExtensionElement =
        StandardExtensionElement.builder("apply-to", NS_FASTEN).addAttribute("id", originalStanzaId)
            .addElement(StandardExtensionElement.builder("reaction", NS_REACTION).build())
            .addElement(StandardExtensionElement.builder("external", NS_FASTEN).addAttribute("name", "body").build())
            .build()

    /** Suppression (XEP-0422) : `<apply-to id><retract xmlns='urn:esl:message-retract-by-stanza-id:0'/></apply-to>`. */
    fun retractElement(originalStanzaId: String): StandardExtensionElement =
        StandardExtensionElement.builder("apply-to", NS_FASTEN).addAttribute("id", originalStanzaId)
            .addElement(StandardExtensionElement.builder("retract", NS_RETRACT).build())
            .build()

    /**
     * Édition :
     * `<apply-to id=cible parent-id=original><edit/><external name='body'/></apply-to>`. Le nouveau
     * texte va dans le `<body>` ; `parent-id` = id du message ORIGINAL ; `id` = la cible de cette édition.
     */
    fun editElement(targetStanzaId: String, originalStanzaId: String): StandardExtensionElement =
        StandardExtensionElement.builder("apply-to", NS_FASTEN)
            .addAttribute("id", targetStanzaId).addAttribute("parent-id", originalStanzaId)
            .addElement(StandardExtensionElement.builder("edit", NS_EDIT).build())
            .addElement(StandardExtensionElement.builder("external", NS_FASTEN).addAttribute("name", "body").build())
            .build()
}
