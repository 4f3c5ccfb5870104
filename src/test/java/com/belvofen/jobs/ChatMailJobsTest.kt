/*
 * Checks chat and mail between the client's fresh hero and a peer named keeper. The client is
 * driven with key presses and taps, and the peer with protocol messages. Both are created once for
 * the class. After each test the PDA is closed through its first small button and peer.forget is
 * called, so every test starts from a closed PDA.
 */
package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Peer.Companion.gone
import com.belvofen.jobs.Peer.Companion.heroId
import com.belvofen.jobs.Peer.Companion.see
import com.belvofen.jobs.Peer.Companion.tap
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.SmallButtonClickListener
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.TabButtonClickListener
import com.belvofen.pzoprotocol.AdminPanelOperations
import com.belvofen.pzoprotocol.AdminPanelRequestBin
import com.belvofen.pzoprotocol.AdminPanelResponseBin
import com.belvofen.pzoprotocol.chat.BesideChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.BesideChatMessageResponseBin
import com.belvofen.pzoprotocol.chat.GlobalChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.OnWriteChatMessageResponseBin
import com.belvofen.pzoprotocol.postal.GetMailboxRequestBin
import com.belvofen.pzoprotocol.postal.GetMailboxResponseBin
import com.belvofen.pzoprotocol.postal.MessageToPlayerRequestBin
import com.belvofen.pzoprotocol.postal.MessageToPlayerResponseBin
import com.belvofen.pzoprotocol.postal.NewMessageResponseBin
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Local and global chat and mail in the PDA, with another player (the peer). */
class ChatMailJobsTest {
    companion object {
        lateinit var hero: String
        lateinit var peer: Peer

        @BeforeClass @JvmStatic
        fun start() {
            hero = Client.freshHero("cm")
            peer = Peer(name = "keeper") // an admin name: the stand-in lets it send mail with money
            // The tests start only once the client's object processor holds the peer's map object.
            Client.waitUntil("the peer on the map") { game.remoteObjectProcessor.getObject(peer.id) != null }
        }

        @AfterClass @JvmStatic
        fun stop() = peer.close()
    }

    /** Closes the PDA with its close button (the first of its small buttons). */
    @After
    fun closePda() {
        // The button is tapped only if the PDA is on a stage; the wait after it holds in both
        // cases.
        if (gl { game.hud!!.pdaDialog.stage != null }) tap(Client.actors().first { a -> a.listeners.any { it is SmallButtonClickListener } })
        Client.waitUntil("the PDA closed") { game.hud!!.pdaDialog.stage == null }
        peer.forget()
    }

    /** Types a line into the local chat: Enter opens it, Enter sends. */
    private fun say(text: String) {
        Client.press("Return")
        Client.xdotool("type", "--delay", "30", text)
        Client.press("Return")
    }

    /**
     * Counts labels whose whole text equals text; a label that only contains it does not count.
     * Callers read it inside gl.
     */
    private fun chatLines(text: String) = Client.actors().count { it is Label && it.text.toString() == text }

    /** The PDA's mail page: P, then the second tab button (map, mail, …). */
    private fun openMail() {
        Client.press("p")
        Client.waitUntil("the PDA") { game.hud!!.pdaDialog.stage != null }
        tap(Client.actors().filter { a -> a.listeners.any { it is TabButtonClickListener } }[1])
        see("Переписка")
    }

    /** Shows the conversation with [contact] (the selected contact is marked "▶ "). */
    private fun pick(contact: String) {
        // Taps the contact only when it is not already selected; the check after it holds in both
        // cases.
        if (!Client.shows("▶ $contact")) tap(contact)
        see("▶ $contact")
    }

    /** Clicks the button [text] of the letter whose text is [body]. */
    private fun tapOnLetter(body: String, text: String) = tap(gl {
        // The letter is the parent of the label showing its body. The button must be a descendant
        // of that letter, so the same button text in another letter is ignored.
        val letter = Client.label(body).parent
        Client.actors().first { it is Label && it.text.toString() == text && it.isDescendantOf(letter) }
    })

    private fun field(hint: String) = Client.actors().filterIsInstance<TextField>().first { it.messageText == hint }

    @Test
    fun localChatIsSentTypedAndReceived() {
        Client.press("Return")
        val id = heroId
        // Opening the chat alone must make the peer receive an OnWriteChatMessageResponseBin for
        // the hero's id before anything is typed.
        peer.await<OnWriteChatMessageResponseBin> { it.id == id }
        Client.xdotool("type", "--delay", "30", "privet vsem")
        Client.press("Return")
        peer.await<BesideChatMessageResponseBin> { it.mapObjectId == id && it.text == "privet vsem" }
        see("$hero: ")

        peer.send(BesideChatMessageRequestBin("zdravstvuy"))
        see("zdravstvuy")
        see("${peer.name}: ")
        // The server's echo of the hero's own line came before the peer's line, and is not shown twice.
        assertEquals(1, gl { chatLines("privet vsem") })
    }

    @Test
    fun globalMessagesAreShownInTheChat() {
        peer.send(GlobalChatMessageRequestBin("vsem na bazu"))
        see("vsem na bazu")
        see("${peer.name}: ")
    }

    @Test
    fun slashCommandGoesToTheServerNotToTheChat() {
        // A line starting with a slash must get the server's Нет прав answer for this hero and
        // must not appear as a chat line.
        say("/rain")
        see("Нет прав")
        assertEquals(0, gl { chatLines("/rain") })
    }

    @Test
    fun mailWrittenInThePdaReachesThePlayer() {
        openMail()
        // No player has this nickname, so the first send must fail before the real one.
        Client.type(field("Ник игрока"), "nobody_here")
        Client.type(field("Текст сообщения"), "ty gde")
        tap("Отправить")
        see("Игрок не найден")

        Client.type(field("Ник игрока"), peer.name)
        Client.type(field("Текст сообщения"), "vstretimsya u bara")
        tap("Отправить")
        see("Отправлено")
        see("Вы → ${peer.name}")
        peer.await<NewMessageResponseBin>()
        // single requires the peer's mailbox to hold exactly one incoming letter from the hero.
        val mail = (peer.request(GetMailboxRequestBin()) as GetMailboxResponseBin).messages.single { it.from == hero && !it.outgoing }
        assertEquals("vstretimsya u bara", mail.body)
    }

    @Test
    fun newMailIsAnnouncedMarkedReadAndDeleted() {
        // The peer sends the letter by protocol and must get SUCCESS before the hero's client is
        // checked.
        assertEquals(MessageToPlayerResponseBin.SUCCESS, peer.request(MessageToPlayerRequestBin(hero, "est delo")))
        see("Новое письмо")
        openMail()
        pick(peer.name)
        see("непрочит.")
        tapOnLetter("est delo", "Прочитано")
        gone("непрочит.")
        tapOnLetter("est delo", "Удалить")
        gone("est delo")
    }

    @Test
    fun mailAttachmentIsClaimedOnce() {
        val money = gl { game.hero!!.money }
        // The peer sends mail with a 500 attachment through the admin operation; if ok is false,
        // the response message is the assertion text.
        val sent = peer.request(AdminPanelRequestBin(AdminPanelOperations.SEND_MAIL, hero, "premiya", 500, 0)) as AdminPanelResponseBin
        assertTrue(sent.message, sent.ok)
        see("Новое письмо")
        openMail()
        pick("Администрация")
        see("Вложение: 500 руб.")
        // Claiming must show (забрано), raise the hero's money by exactly 500 and remove the
        // Забрать button, so it cannot be claimed again.
        tap("Забрать")
        see("(забрано)")
        Client.waitUntil("the money") { game.hero!!.money == money + 500 }
        gone("Забрать")
    }
}
