/*
 * Tests the squad between the hero and peers, second clients built in each test: invites made by
 * talking with E or sent by a peer, accepting, declining, leaving, kicking and the squad panel.
 * Peers are kept in a list and closed after every test. Each test first waits until the client
 * lists no squad members, so no squad carries over. The hero's name from the class setup is what
 * peers must see as the inviter and in the decline message.
 */
package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Peer.Companion.find
import com.belvofen.jobs.Peer.Companion.heroId
import com.belvofen.jobs.Peer.Companion.see
import com.belvofen.jobs.Peer.Companion.tap
import com.belvofen.pzocore.ui.squad.SquadPanel
import com.belvofen.pzoprotocol.squad.SquadErrorResponseBin
import com.belvofen.pzoprotocol.squad.SquadInviteAcceptRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteResponseBin
import com.belvofen.pzoprotocol.squad.SquadStateResponseBin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** The squad with other players (peers): invite, accept, decline, leave, kick, the panel. */
class SquadJobsTest {
    companion object {
        lateinit var hero: String

        @BeforeClass @JvmStatic
        fun start() {
            hero = Client.freshHero("sq")
            Peer.clearFeet()
        }
    }

    private val peers = mutableListOf<Peer>()

    /** A player who comes to stand beside the hero. */
    private fun arrive(prefix: String, talkable: Boolean = true): Peer = Peer(prefix).also { p ->
        peers += p
        // A talkable peer must also be the hero's dialog target, so that pressing E talks to it.
        // Any other peer only has to appear on the map.
        Client.waitUntil("${p.name} beside the hero") {
            game.remoteObjectProcessor.getObject(p.id) != null && (!talkable || game.hero!!.targetDialogMapObject?.id == p.id)
        }
    }

    @Before
    fun noSquad() = Client.waitUntil("no squad") { game.squadMemberIds.isEmpty() }

    @After
    fun peersLeave() = peers.forEach { it.close() }

    private fun inviteByTalking(p: Peer) {
        Client.press("e")
        see("Пригласить в отряд")
        tap("Пригласить в отряд")
        // The peer takes the invite from its inbox, checks that it names the hero, and accepts
        // with the inviter id the invite carries. The client sees the join only through what the
        // server sends back.
        val invite = p.await<SquadInviteResponseBin>()
        assertEquals(hero, invite.inviterName)
        p.send(SquadInviteAcceptRequestBin(invite.inviterPlayerId))
    }

    /** The labels of the squad panel, none while it is hidden. */
    private fun panelNames(): List<String> = Client.actors().let { all ->
        all.filterIsInstance<Label>().filter { l -> all.any { it is SquadPanel && l.isDescendantOf(it) } }.map { it.text.toString() }
    }

    @Test
    fun invitedPlayerJoinsTheSquadPanel() {
        val p = arrive("sqp")
        inviteByTalking(p)
        Client.waitUntil("${p.name} in the squad panel") { panelNames().contains(p.name) }
        assertTrue(panelNames().contains("HP: 100/100"))
    }

    @Test
    fun acceptedInviteThenLeavingAfterConfirmation() {
        val p = arrive("sql")
        val id = heroId
        p.send(SquadInviteRequestBin(id))
        see("Игрок ${p.name} приглашает вас в отряд")
        tap("Принять")
        p.await<SquadStateResponseBin> { id in it.memberIds }
        Client.waitUntil("the leader in the panel") { panelNames().containsAll(listOf(p.name, "Лидер")) }

        // The first Image among the panel's own children is the control tapped to leave. Leaving
        // is done once the peer's state reports leaderId -1 and the panel is gone.
        tap(find<SquadPanel>().children.filterIsInstance<Image>().first())
        see("Действительно выйти из отряда?")
        tap("Да")
        p.await<SquadStateResponseBin> { it.leaderId == -1 }
        Client.waitUntil("the squad panel gone") { Client.actors().none { it is SquadPanel } }
    }

    @Test
    fun declinedInviteTellsTheInviter() {
        val p = arrive("sqd")
        p.send(SquadInviteRequestBin(heroId))
        see("Игрок ${p.name} приглашает вас в отряд")
        tap("Отклонить")
        assertEquals("$hero отклонил приглашение", p.await<SquadErrorResponseBin>().message)
        gl { assertTrue(game.squadMemberIds.isEmpty()) }
    }

    @Test
    fun leaderKicksOneMemberAndKeepsTheOther() {
        val kicked = arrive("sqk")
        inviteByTalking(kicked)
        Client.waitUntil("${kicked.name} in the squad panel") { panelNames().contains(kicked.name) }
        // Stepping the first member aside lets the second arrival become the dialog target that
        // arrive waits for.
        kicked.stepAside()
        val kept = arrive("sqm")
        inviteByTalking(kept)
        Client.waitUntil("both in the squad panel") { panelNames().containsAll(listOf(kicked.name, kept.name)) }

        // The panel rebuilds its rows every frame: find the kick button and where it is in one frame.
        val (x, y) = gl { Client.windowPoint((Client.label(kicked.name).parent.parent as Table).children.last()) }
        Client.clickAt(x, y)
        see("Исключить игрока ${kicked.name} из отряда?")
        tap("Да")
        kicked.await<SquadStateResponseBin> { it.leaderId == -1 }
        Client.waitUntil("only ${kept.name} left") { panelNames().contains(kept.name) && !panelNames().contains(kicked.name) }
        // After the kick, the squad must still hold the hero and the kept peer, so only one member
        // was removed.
        gl { assertEquals(setOf(heroId, kept.id), game.squadMemberIds) }
    }

    @Test
    fun invitingAMemberOfAnotherSquadIsRefused() {
        val leader = arrive("sqa")
        // Only the leader had to be the dialog target. Both peers join one squad through the
        // protocol before the hero tries to invite by talking, which must be refused and leave the
        // hero's squad empty.
        val member = arrive("sqb", talkable = false)
        leader.send(SquadInviteRequestBin(member.id))
        member.await<SquadInviteResponseBin>()
        member.send(SquadInviteAcceptRequestBin(leader.id))
        member.await<SquadStateResponseBin> { it.memberIds.size == 2 }
        Client.press("e")
        see("Пригласить в отряд")
        tap("Пригласить в отряд")
        see("Игрок уже в отряде")
        gl { assertTrue(game.squadMemberIds.isEmpty()) }
    }
}
