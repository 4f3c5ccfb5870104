/*
 * Builds a skills screen with libGDX scene2d: the constructor creates labels, a button and groups
 * and attaches them to the supplied Group instead of this dialog. loadSkills rebuilds a grid of 16
 * skill icons, dims them all, then restores full colour for the learned skill numbers it is given.
 * Clicking an icon passes its number to openSkil, which fills the shared SkillInfoDialog.
 * skillmessage handles a reply as a string array: a result code at index 1 and, on success, a
 * skill number at index 2 and an experience value at index 3. loadSkills must run before a success
 * reply arrives, because skillmessage looks the icon up with !!.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.hud.Hud

/**
 * The dialog's own content table is left empty; every actor built here is added to the stage group
 * passed in.
 */
class SkillsDialog(
    stage: Group,
    val gameState: GameState,
    skin: Skin,
    val hud: Hud
) : Dialog("Умения", skin) {
    
    // Renamed getter so it does not clash with Actor.getStage()
    @get:JvmName("getStage_2")
    val stage = stage
    var binvent = false
    var btorg = false
    /**
     * Its gwind and buttons groups are attached to the stage in init and hidden again by a success
     * reply in skillmessage.
     */
    val dopwind = SkillInfoDialog(skin, gameState, hud)

    val gleftit = Group()
    val grightit = Group()
    val godeto = Group()
    val ghar = Group()
    val groupinventskils = Group()

    var leftname = Label("Торговец", skin)
    val rightname = Label("Инвентарь", skin)
    var life = Label("100", skin)
    var rad = Label("0", skin)
    var exp = Label("100 опыта", skin)
 
    var out = Image(Texture("windout.png"))
    var butskils = TextButton("Умения", skin)
    /**
     * Holds the current Image for each skill number; every loadSkills call replaces all 16
     * entries.
     */
    private val skils = HashMap<Int, Image>()
    /**
     * Caches one Texture per skill number, so repeated loadSkills calls create new Images but
     * reuse the textures.
     */
    private val skilTextures = HashMap<Int, Texture>()

    init {

        
        // Places the label so its right edge sits at x = 695, using the width the label has for
        // its initial text.
        rightname.setPosition(695 - rightname.width, 440f)
        rightname.isVisible = false
        
        life.setPosition(154f, 380f)
        rad.setPosition(160f, 340f)
        exp.setPosition(350f, 415f)

        out.setSize(50f, 40f)
        out.setPosition(696f, 415f)
        out.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                super.clicked(event, x, y)
            }
        })
        out.isVisible = false

        butskils.setSize(130f, 30f)
        butskils.setPosition(150f, 135f)
        

        butskils.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // Only this click makes the skill grid visible; nothing in this class hides it
                // again.
                groupinventskils.isVisible = true
                super.clicked(event, x, y)
            }
        })


        groupinventskils.addActor(exp)

        gleftit.isVisible = false
        grightit.isVisible = false
        godeto.isVisible = false
        ghar.isVisible = false
        groupinventskils.isVisible = false

        // Draw order follows insertion order, so later actors such as dopwind's groups and out are
        // drawn above the skill grid.
        stage.addActor(gleftit)
        stage.addActor(grightit)
        stage.addActor(godeto)
        stage.addActor(ghar)
        stage.addActor(leftname)
        stage.addActor(rightname)
        stage.addActor(groupinventskils)
        stage.addActor(dopwind.gwind)
        stage.addActor(dopwind.buttons)
        stage.addActor(out)


        leftname.setPosition(50f, 440f)
        leftname.isVisible = false

        ghar.addActor(life)
        ghar.addActor(rad)
        ghar.addActor(butskils)
    }

    fun run() {

    }

    fun openSkil(skil: Int, img: Image?) {
        // The !! requires a non-null image; the grid listeners pass the entry stored for that
        // number.
        val drawable = img!!.drawable
        
        // Numbers 10 to 15 reuse the title, description and number of skill 0; any number outside
        // 0..15 matches no branch and leaves the info window unchanged.
        when (skil) {
            0 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
            1 -> dopwind.setWindowSkil("Рука атлета", "Позволяет дальше\nбросать болт.", drawable, 150, skil)
            2 -> dopwind.setWindowSkil("Стремительность", "Повышает скорость передвижения.", drawable, 200, skil)
            3 -> dopwind.setWindowSkil("Стремительность 2", "Значительно повышает скорость\nпередвижения.", drawable, 400, skil)
            4 -> dopwind.setWindowSkil("Вместительность", "Добавляет один слот\nбыстрого доступа.", drawable, 150, skil)
            5 -> dopwind.setWindowSkil("Вместительность 2", "Добавляет два слота\nбыстрого доступа.", drawable, 200, skil)
            6 -> dopwind.setWindowSkil("Бережливость", "Снижает кол-во потерянных предметов при смерти.", drawable, 200, skil)
            7 -> dopwind.setWindowSkil("Пулестойкость", "Снижает  урон от пуль.", drawable, 150, skil)
            8 -> dopwind.setWindowSkil("Электро-защита", "Снижает  урон от эллектричества.", drawable, 200, skil)
            9 -> dopwind.setWindowSkil("Стальная плоть", "Снижает  урон от физических атак.", drawable, 200, skil)
            10 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
            11 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
            12 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
            13 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
            14 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
            15 -> dopwind.setWindowSkil("Предчувствие зоны", "Позволяет  узнать о начале выброса\nзадолго до того как технарь\nобъявит об этом по рации.", drawable, 100, skil)
        }
    }

    /**
     * Images are keyed by skill number, one for each of the 16 skills openSkil describes, and every
     * value in skills is then used as such a key. So each value must be below 16, or the !! lookup throws.
     */
    fun loadSkills(skills: List<Int>) {
        // Detaching the old images before clearing the map stops repeated calls from stacking
        // duplicate icons in the group.
        skils.values.forEach { it.remove() }
        skils.clear()

        var sx = 97
        var sy = 340

        // Icons step 65 px to the right and wrap after every tenth: i = 9 sits at x = 97 + 9·65 =
        // 682, y = 340, then i = 10 starts a new row at x = 97, y = 270, and i = 15 ends at x =
        // 422.
        for (i in 0..15) {
            skils[i] = Image(skilTextures.getOrPut(i) { Texture("skils/skil$i.jpg") })
            skils[i]?.setSize(45f,45f)
            skils[i]?.setPosition(sx.toFloat(),sy.toFloat())
            // Every icon starts dimmed to 30% grey; the loop below restores full colour only for
            // learned skills.
            skils[i]?.setColor(0.3f,0.3f,0.3f,1f)

            sx += 65
            if ((i + 1) % 10 == 0) {
                sx = 97
                sy -= 70
            }

            groupinventskils.addActor(skils[i])

            skils[i]?.addListener(object : ClickListener() {

                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    // Each listener captures its own i, and skils[i] is read at click time, so it
                    // always refers to the image currently stored for that number.
                    openSkil(i, skils[i])
                    super.clicked(event, x, y)
                }
            })
        }

        // Только активации
        for (skill in skills) {
            skils[skill]!!.setColor(1f,1f,1f,1f)
            loadSkil(skill)
        }
    }

    fun loadSkil(skil: Int) {}

    fun skillmessage(message: Array<String>) {
        // A non-numeric code throws NumberFormatException, and an array shorter than two elements
        // throws an index error; codes other than 0, 1 and 2 are ignored.
        when (message[1].toInt()) {
            0 -> {
                dopwind.gwind.isVisible = false
                dopwind.buttons.isVisible = false
                hud.showMessage("Способность изучена")

                // The number must be between 0 and 15 and loadSkills must already have run, or the
                // !! lookup below throws.
                val skil = message[2].toInt()
                skils[skil]!!.setColor(1f,1f,1f,1f)
                loadSkil(skil)
                // The experience label is overwritten with the value from index 3, which is parsed
                // as an integer first.
                exp.setText("${message[3].toInt()} опыта")
            }
            1 -> {
                hud.showMessage("Недостаточно очков опыта")
            }
            2 -> {
                hud.showMessage("Способность уже изучена")
            }
        }
    }
}
