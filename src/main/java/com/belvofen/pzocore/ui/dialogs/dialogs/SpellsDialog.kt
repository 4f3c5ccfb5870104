/*
 * Builds a dialog of twenty skill icons laid over a background image, all inside nested groups.
 * Each icon starts dimmed to dark grey, and clicking one opens a SpellMenu whose title and text
 * are fixed per index. skillmessage takes a message as an array of strings, reads a type from
 * element 1 and skill indices from element 2, restores full colour on those icons and passes each
 * index to loadSkil. The icons list is indexed directly by these numbers, so indices outside 0 to
 * 19 throw.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Array

class SpellsDialog(skin: Skin) : Dialog("Умения", skin) {
    private val dialogGroup: Group = Group()

    /**
     * Number of icons built; it also bounds the valid indices used by openSkil and skillmessage.
     */
    private val count = 20
    private val skils: ArrayList<Image> = ArrayList<Image>()
    /**
     * Background image added to the group before the icons, so the icons draw on top of it.
     */
    private val inventskils = Image(Texture("inventskil.png"))
    private var groupinventskils: Group


    init {
        val group = Group()
        group.addActor(inventskils)
        this.groupinventskils = group

        // Skill icons are laid out in rows of ten
        var sx = 97
        var sy = 340
        // Positions step 65 across and 70 down: n=0 is at (97,340), n=9 at (682,340), then x
        // resets and n=10 starts at (97,270), ending with n=19 at (682,270).
        for (n in 0..<count) {
            skils.add(Image(Texture("skils/skil$n.jpg")))
            skils[n].setSize(45f, 45f)
            skils[n].setPosition(sx.toFloat(), sy.toFloat())
            // Dark grey tint marks a skill as not yet obtained; skillmessage sets it back to
            // white.
            skils[n].setColor(0.3f, 0.3f, 0.3f, 1f)
            sx += 65
            if ((n + 1) % 10 == 0) {
                sx = 97
                sy -= 70
            }
            groupinventskils.addActor(skils[n])
            skils[n].addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // The loop variable n is captured per iteration, so each icon opens its own
                    // index.
                    openSkil(n)
                    super.clicked(event, x, y)
                }
            })
        }

        dialogGroup.addActor(groupinventskils)
        dialogGroup.setVisible(true)
        addActor(dialogGroup)
    }

    private fun openSkil(skil: Int) {
        // Indices 10 to 15 reuse the text of index 0, and indices 16 to 19 reach the else branch,
        // so clicking them opens no menu.
        val menu = when (skil) {
            0 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            1 -> SpellMenu("Рука атлета", "Позволяет дальше\nбросать болт.\n150", skin)
            2 -> SpellMenu("Стремительность", "Повышает скорость передвижения.\n200", skin)
            3 -> SpellMenu("Стремительность 2", "Значительно повышает скорость\nпередвижения.\n400", skin)
            4 -> SpellMenu("Вместительность", "Добавляет один слот\nбыстрого доступа.\n150", skin)
            5 -> SpellMenu("Вместительность 2", "Добавляет два слота\nбыстрого доступа.\n200", skin)
            6 -> SpellMenu(
                    "Бережливость",
                    "Снижает кол-во потерянных предметов при смерти.\n200",
                    skin
                )

            7 -> SpellMenu("Пулестойкость", "Снижает  урон от пуль.\n150", skin)
            8 -> SpellMenu("Электро-защита", "Снижает  урон от эллектричества.\n200", skin)
            9 -> SpellMenu("Стальная плоть", "Снижает  урон от физических атак.\n200", skin)
            10 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            11 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            12 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            13 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            14 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            15 -> SpellMenu(
                    "Предчувствие зоны",
                    "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.\n100",
                    skin
                )

            else -> null
        }
        // The menu is shown on this dialog's own stage, and a new SpellMenu is built on every
        // click.
        menu?.show(stage, skil, )
    }

    public fun skillmessage(message: Array<String>) {
        // A non-numeric type throws NumberFormatException; types other than 0 and 3 are ignored.
        val tip = message[1].toInt()
        when (tip) {
            0 -> {
                val skil = message[2].toInt()
                skils[skil].setColor(1f, 1f, 1f, 1f)
                loadSkil(skil)
            }

            3 -> {
                // Example: "2-5-" splits into "2", "5" and a trailing empty string, which
                // dropLastWhile removes, so icons 2 and 5 are lit.
                for (s in message[2].split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                    val skill = s.toInt()
                    skils[skill].setColor(1f, 1f, 1f, 1f)
                    loadSkil(skill)
                }
            }
        }
    }

    public fun loadSkil(skil: Int) {
        when (skil) {
            else -> {}
        }
    }
}
