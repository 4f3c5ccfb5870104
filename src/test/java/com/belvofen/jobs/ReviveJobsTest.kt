/*
 * Has a peer die beside the hero and wait for help, then either the hero helps it up through the E
 * dialog, or an admin peer revives it first and the hero's help is refused. The peer named keeper
 * sends the kill command and the early revive. Each test makes its own fallen peer and closes it
 * with use.
 */
package com.belvofen.jobs

import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Peer.Companion.see
import com.belvofen.jobs.Peer.Companion.tap
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzoprotocol.chat.BesideChatMessageRequestBin
import com.belvofen.pzoprotocol.rewards.DeadDecisionRequestBin
import com.belvofen.pzoprotocol.rewards.DeadDecisionResponseBin
import com.belvofen.pzoprotocol.rewards.RevivePlayerRequestBin
import com.belvofen.pzoprotocol.rewards.RevivePlayerResponseBin
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

/** The hero helps up another player who died and waits for help. */
class ReviveJobsTest {
    companion object {
        lateinit var admin: Peer

        @BeforeClass @JvmStatic
        fun start() {
            Client.freshHero("rv")
            Peer.clearFeet()
            // An admin name: the stand-in's "/kill <name>" in its local chat is how the peers die.
            admin = Peer(name = "keeper")
            // Stepping keeper aside means each fallen peer, and not keeper, becomes the hero's
            // dialog target, which fallenBeside waits for.
            admin.stepAside()
        }

        @AfterClass @JvmStatic
        fun stop() = admin.close()
    }

    private fun player(p: Peer) = game.remoteObjectProcessor.getObject(p.id) as? Player

    /** A player beside the hero who dies there and chooses to wait for help. */
    private fun fallenBeside(): Peer = Peer("rvp").also { p ->
        Client.waitUntil("${p.name} beside the hero") { game.hero!!.targetDialogMapObject?.id == p.id }
        admin.send(BesideChatMessageRequestBin("/kill ${p.name}"))
        Client.waitUntil("${p.name} dead") { player(p)?.currentState is Player.State.Dead }
        // The peer's decision must succeed before the client can show it waiting for help, and the
        // wait below reads that flag as the client got it.
        assertEquals(DeadDecisionResponseBin.SUCCESS, p.request(DeadDecisionRequestBin(2)))
        Client.waitUntil("${p.name} waiting for help") { player(p)!!.waitingForHelp }
    }

    @Test
    fun playerWaitingForHelpIsHelpedUp() = fallenBeside().use { p ->
        see("Рядом сталкер ждёт помощи")
        Client.press("e")
        see("Помочь сталкеру?")
        tap("Да")
        see("Сталкер поднят")
        Client.waitUntil("${p.name} up") { player(p)!!.currentState !is Player.State.Dead }
    }

    @Test
    fun helpComingTooLateIsRefused() = fallenBeside().use { p ->
        Client.press("e")
        see("Помочь сталкеру?")
        // The revive by keeper lands between the question and the answer, so the hero's "Да"
        // reaches a player who is no longer waiting and is refused.
        assertEquals(RevivePlayerResponseBin.SUCCESS, admin.request(RevivePlayerRequestBin(p.id)))
        tap("Да")
        see("Цель уже не ждёт помощи")
    }
}
