/*
 * Tests player info and the exchange between the hero in the real client and a Peer that speaks
 * the exchange protocol directly. The peer sends requests and awaits the responses that the hero's
 * clicks produce, so each step is checked on both the wire and the screen. The hero is made once
 * per class. A new peer arrives before each test and leaves after it. The teardown waits until the
 * client has dropped both the peer's object and any exchange, so no test depends on another's
 * leftovers or on the order they run in.
 */
package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Peer.Companion.find
import com.belvofen.jobs.Peer.Companion.gone
import com.belvofen.jobs.Peer.Companion.heroId
import com.belvofen.jobs.Peer.Companion.see
import com.belvofen.jobs.Peer.Companion.tap
import com.belvofen.jobs.Peer.Companion.seeLabel
import com.belvofen.pzocore.ui.dialogs.exchange.ExchangeDialog
import com.belvofen.pzoprotocol.exchange.DismissExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.DismissExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeReadyRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeReadyResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeUnreadyResponseBin
import com.belvofen.pzoprotocol.exchange.NewExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.NewExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestResponseBin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

/** Player info and the exchange with another player (the peer). */
class ExchangeJobsTest {
    companion object {
        lateinit var hero: String

        @BeforeClass @JvmStatic
        fun start() {
            hero = Client.freshHero("ex")
            Peer.clearFeet()
        }
    }

    private lateinit var peer: Peer

    @Before
    fun peerArrives() {
        peer = Peer("exp")
        // A test starts only once the client has made the peer its dialog target, which is what
        // pressing E acts on.
        Client.waitUntil("the peer beside the hero") { game.hero!!.targetDialogMapObject?.id == peer.id }
    }

    @After
    fun peerLeaves() {
        peer.close()
        Client.waitUntil("the peer gone") { game.remoteObjectProcessor.getObject(peer.id) == null && game.exchange == null }
    }

    /** Talks to the player beside the hero (E), as the player does. */
    private fun talk() {
        Client.press("e")
        see("Предложить обмен")
    }

    /** The exchange window, opened on the peer's offer accepted by the hero. */
    private fun openExchangeFromPeer(): Int {
        // The peer proposes to the hero by id. The response carries the exchange id, which is
        // returned to the caller. The hero accepts, and the peer then gets the submit response
        // that opens the window on both sides.
        peer.send(NewExchangeRequestBin(heroId))
        val id = peer.await<NewExchangeResponseBin>().exchangeId
        see("Игрок ${peer.name} предлагает обмен")
        tap("Принять")
        peer.await<SubmitExchangeRequestResponseBin>()
        see("Предлагаете вы:")
        return id
    }

    private fun dialog() = find<ExchangeDialog>()

    /** The hero's backpack cell of the first item that may be offered, and that item's id. */
    private fun offerableCell(): Pair<Actor, Int> = gl {
        // Takes the index of the first item that may be dropped and picks the grid child at that
        // same index. This relies on the grid listing the backpack cells in inventory order. If no
        // item may be dropped, the index is -1 and the lookup throws.
        val items = game.hero!!.inventory.items
        val i = items.indexOfFirst { it.template.dropable }
        val grid = Client.actors().filterIsInstance<ScrollPane>().first { it.isDescendantOf(dialog()) }.actor as Table
        grid.children[i] to items[i].id
    }

    private fun offerMoney(sum: Int) {
        // The hero's money offer shows as a label reading "0" inside the dialog. Tapping it opens
        // the amount prompt, so this works only while the offered sum is still 0.
        tap(Client.actors().filterIsInstance<Label>().first { it.isDescendantOf(dialog()) && it.text.toString() == "0" })
        see("Сколько денег предложить?")
        Client.type(Client.fields().single(), "$sum")
        tap("ОК")
    }

    @Test
    fun talkingToAPlayerShowsTheirInfo() {
        talk()
        see("Уровень")
        Client.label(peer.name)
        Client.press("Escape")
        gone("Предложить обмен")
    }

    @Test
    fun exchangeOfferedToAPlayerCompletes() {
        // The hero's money is taken before the deal. The final check expects it to drop by the 200
        // offered and rise by the peer's 700: for example, 1000 becomes 1500.
        val money = gl { game.hero!!.money }
        talk()
        tap("Предложить обмен")
        val offer = peer.await<NewExchangeResponseBin>()
        assertEquals(hero, offer.playerName)
        peer.send(SubmitExchangeRequestBin(offer.exchangeId))
        see("Предлагаете вы:")

        val (cell, itemId) = offerableCell()
        tap(cell)
        tap("Предложить")
        // Each change to the hero's offer reaches the peer as an update that lists the offered
        // item ids and the money.
        assertEquals(listOf(itemId), peer.await<ExchangeItemsUpdateResponseBin>().itemsList)
        offerMoney(200)
        assertEquals(200, peer.await<ExchangeItemsUpdateResponseBin>().money)
        val gift = peer.data.inventory.items.first()
        peer.send(ExchangeItemsUpdateRequestBin(listOf(gift.id), 700))
        seeLabel("700")
        // The peer's money shows as text, but its item does not, so the item is checked in the
        // client's exchange model.
        Client.waitUntil("the peer's item offered") { game.exchange!!.hisProposedBinItems.map { it.id } == listOf(gift.id) }

        // The hero agrees first. The peer's ready then completes the exchange on both sides.
        tap("Согласен")
        peer.await<ExchangeReadyResponseBin>()
        peer.send(ExchangeReadyRequestBin())
        see("Обмен завершён")
        gone("Предлагаете вы:")
        gl {
            assertEquals(money - 200 + 700, game.hero!!.money)
            assertFalse(game.hero!!.inventory.items.any { it.id == itemId })
            assertEquals(gift.type, game.hero!!.inventory.items.single { it.id == gift.id }.template.typeItem)
        }
    }

    @Test
    fun declinedOfferEndsTheExchangeForBoth() {
        peer.send(NewExchangeRequestBin(heroId))
        peer.await<NewExchangeResponseBin>()
        see("Игрок ${peer.name} предлагает обмен")
        tap("Отклонть")
        peer.await<DismissExchangeResponseBin>()
        Client.waitUntil("no exchange") { game.exchange == null }
        gone("предлагает обмен")
    }

    @Test
    fun cancelledExchangeClosesOnBothSides() {
        openExchangeFromPeer()
        tap("Отменить сделку")
        peer.await<DismissExchangeResponseBin>()
        gone("Предлагаете вы:")

        openExchangeFromPeer()
        // A dismiss sent from the peer's side alone must close the hero's window and clear the
        // exchange model.
        peer.send(DismissExchangeRequestBin())
        gone("Предлагаете вы:")
        gl { assertNull(game.exchange) }
    }

    @Test
    fun readyIsWithdrawnWhenEitherSideChangesTheOffer() {
        openExchangeFromPeer()
        tap("Согласен")
        peer.await<ExchangeReadyResponseBin>()
        val (cell, itemId) = offerableCell()
        tap(cell)
        tap("Предложить")
        // While the hero has agreed, changing the offer is refused with a notice.
        see("Сначала снимите согласие")

        // A change made by the peer withdraws the hero's consent. The checkbox is unticked and the
        // model flag is cleared, and after that the hero's pending offer goes through.
        peer.send(ExchangeItemsUpdateRequestBin(emptyList(), 50))
        seeLabel("50")
        Client.waitUntil("the hero's consent withdrawn") { !find<CheckBox>().isChecked && !game.exchange!!.youSubmited }
        tap("Предложить")
        assertEquals(listOf(itemId), peer.await<ExchangeItemsUpdateResponseBin>().itemsList)

        tap("Согласен")
        peer.await<ExchangeReadyResponseBin>()
        // A second tap on the same box takes the consent back, and the peer sees unready.
        tap("Согласен")
        peer.await<ExchangeUnreadyResponseBin>()
        tap("Отменить сделку")
        peer.await<DismissExchangeResponseBin>()
    }
}
