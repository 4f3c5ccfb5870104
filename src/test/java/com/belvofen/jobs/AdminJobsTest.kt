package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.waitUntil
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The admin panel of the hero named Admin. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AdminJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun hero() {
            Client.start()
            Peer(name = "Victim1").close()
            Play.registerAs("Admin")
        }

        /**
         * Empties a text field with keys: it focuses the field, jumps to the end and presses
         * BackSpace once per character, then sleeps 200 ms.
         */
        fun clear(field: TextField) {
            click(field)
            Client.press("End")
            repeat(field.text.length) { Client.xdotool("key", "BackSpace") }
            Thread.sleep(200)
        }
    }

    @Test
    fun t1_banAndUnbanByNickname() {
        Play.adminPanel(bottom = false)
        val nick = Play.field("Ник цели (пусто = себе)")
        Client.type(nick, "Nobody1")
        click("Забанить")
        Play.waitFor("Ошибка: Игрок не найден")

        Client.type(nick, "Victim1")
        // an emptied hours field is refused instead of banning for ever
        val hours = Client.fields().first { it.text == "24" }
        clear(hours)
        click("Забанить")
        Play.waitFor("Укажите число часов")
        Client.type(hours, "24")
        Client.type(Play.field("Причина бана"), "читы")
        click("Забанить")
        Play.waitFor("Забанен Victim1")
        click("Снять бан (ник в поле «Цель»)")
        Play.waitFor("Разбанен Victim1")
        clear(nick)
        Play.closeAdminPanel()
    }

    @Test
    fun t2_giveItemMoneyDonateAndExperience() {
        Play.adminPanel(bottom = false)
        Play.waitFor("Онлайн: 1")
        click("Выбрать предмет…")
        Client.type(Play.field("Фильтр по id…"), "item_bint")
        // cell finds the picker's grid cell by its listener class name. The wait below requires
        // exactly one such cell, so the filter has applied before the click.
        val cell = { Play.withListener<ClickListener> { it.javaClass.name.contains("rebuildPickerGrid") } }
        waitUntil("the filtered picker") { Client.actors().count { a -> a.listeners.any { it.javaClass.name.contains("rebuildPickerGrid") } } == 1 }
        Play.clickNow(cell)
        Play.waitFor("Предмет: item_bint")
        click("Выдать предмет")
        Play.waitFor("Предмет item_bint x1 отправлен почтой")
        Play.waitFor("Новое письмо")

        Play.adminPanel(bottom = true)
        // Money is read on the GL thread before the grant, so the wait below expects the old value
        // plus 250.
        val money = gl { game.hero!!.money }
        Play.adminGive("1000", "250", "Выдать рубли")
        Play.waitFor("Выдано 250 р.")
        waitUntil("the money") { game.hero!!.money == money + 250 }
        Play.adminGive("100", "700", "Выдать аномалиты")
        Play.waitFor("Выдано 700 аномалитов")
        // Compared to exactly 700, so the hero is expected to start with no anomalites.
        waitUntil("the anomalites") { game.hero!!.donatMoney == 700 }
        Client.type(Play.field("500"), "300")
        click("OK")
        Play.waitFor("Выдано 300 опыта")
        waitUntil("the experience bar") { game.hero!!.combatExp == 300 } // the bar reads "825 до 2 ур."
        Play.closeAdminPanel()
    }
}
