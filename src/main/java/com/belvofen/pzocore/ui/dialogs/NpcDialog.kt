/*
 * Builds an NPC conversation window out of the JSON dialog nodes in ResourcesRepo. Each node is
 * shown as text plus answer buttons or input fields. openDialog parses every node of one NPC into
 * the dialogs map and resets to "root". refresh then renders currentDialog, hiding answers whose
 * filter fails against the hero's quests. Clicks go to decodeAction, which reads action strings
 * such as goto(x), startQuest(n) or openShop(n), resolving each argument first; quest, clan and
 * repair requests answer later with a result string that names the next node to show. inputValues
 * is shared by the input fields, decodeAction's {name} arguments and setDText's placeholder
 * substitution.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ResourcesRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.clans.CreateNewClanResponseBin
import com.belvofen.pzoprotocol.quests.EndQuestResponseBin
import com.belvofen.pzoprotocol.quests.QuestRepeatability
import com.belvofen.pzoprotocol.quests.StartQuestResponseBin
import com.belvofen.pzoprotocol.rewards.TechRepairResponseBin
import java.util.HashMap
import java.util.StringTokenizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The three callbacks receive the number already parsed from the action argument; the stash and
 * repair-shop callbacks do nothing unless supplied.
 */
class NpcDialog(
    skin: Skin,
    val hud: Hud,
    val gameState: GameState,
    val onOpenTrade: (shopNumber: Int) -> Unit,
    val onOpenStash: (stashNumber: Int) -> Unit = {},
    val onOpenRepaTrade: (repaShopNumber: Int) -> Unit = {}
) : ClosableDialog("Диалог", skin) {

    // Maps a node name to its parsed text and answers; it is emptied and rebuilt on every
    // openDialog call.
    private var dialogs: HashMap<String, Dialog> = java.util.HashMap()
    private val textLabel: Label = Label("", skin).apply {
        setFontScale(0.96f)
        setWrap(true)
        setAlignment(Align.left)
    }
    private val textScroll = ScrollPane(textLabel, skin).apply {
        setFadeScrollBars(false)
        setOverscroll(false, false)
        setScrollingDisabled(true, false)
    }
    
    // Key into dialogs for the node on screen; refresh resets it to "root" whenever the key has no
    // node.
    internal var  currentDialog = "root"
    // Only an icon loaded from a file is kept here, so the next openDialog can dispose it before
    // loading another.
    private var npcIconTexture: Texture? = null
    // Holds player-typed values by the input answer's var name; openDialog does not clear it, so
    // entries persist across NPCs.
    private val inputValues : HashMap<String, String> = HashMap()

    // Аватар — только иконка, справа сверху
    private val npcIconTable = Table(skin).apply {
        defaults().align(Align.center)
    }
    
    init {
        contentTable.clearChildren()
        buttonTable.clearChildren()

        // Текст — основной контент
        contentTable.left()
        buttonTable.left()

        // The text takes the left column with a 420 minimum width and a 260 height cap; longer
        // text scrolls vertically only, because horizontal scrolling is disabled and the label
        // wraps.
        contentTable.add(textScroll)
            .minWidth(420f)
            .maxHeight(260f)
            .expandX()
            .fill()
            .left()
            .padBottom(10f)
            .padRight(8f)

        // The icon cell is a fixed 100x100 in the right column, and row() ends the row so the
        // separator starts a new one.
        contentTable.add(npcIconTable).size(100f, 100f).top().right().padBottom(10f).row()

        // ✅ Разделитель
        val sepPm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        // A 1x1 pixel of colour is stretched by the cell to a 2-pixel line spanning both columns;
        // the Pixmap can be disposed once the Texture has been created from it.
        sepPm.setColor(0.42f, 0.40f, 0.37f, 1f)
        sepPm.fill()
        val sepDrawable = TextureRegionDrawable(TextureRegion(Texture(sepPm)))
        sepPm.dispose()
        val sepRow = Table(skin).also {
            it.background = sepDrawable
        }
        contentTable.add(sepRow).colspan(2).height(2f).growX().padTop(8f).padBottom(6f).row()

        // Non-modal, so the rest of the stage still receives input while the dialog is open.
        isModal = false
        isMovable = false
    }

    // Order matters: the icon is swapped first, then the nodes are parsed, and refresh runs on
    // every exit path so the window always shows something.
    fun openDialog(typeNpc: String) {
        currentDialog = "root"
        dialogs.clear()
        
        // Иконка: файл, иначе заглушка
        npcIconTable.clearChildren()
        npcIconTexture?.dispose()
        npcIconTexture = null
        val imgFile = "npc/${typeNpc}/icon.jpg"
        // The icon comes from the internal assets path, e.g. typeNpc "smith" looks for
        // "npc/smith/icon.jpg"; without it a placeholder label fills the same 100x100 cell.
        if (Gdx.files.internal(imgFile).exists()) {
            val iconTex = Texture(imgFile)
            npcIconTexture = iconTex
            val iconImg = Image(iconTex).also {
                it.setScaling(Scaling.fit)
                it.align = Align.center
            }
            npcIconTable.add(iconImg).size(100f, 100f)
        } else {
            npcIconTable.add(Label("Нет данных", skin).apply {
                setFontScale(0.95f)
                setAlignment(Align.center)
                setWrap(true)
            }).size(100f, 100f).center()
        }

        // A malformed node (missing "answers", a non-integer quest id, an input without "var")
        // throws and stops parsing; nodes already stored stay usable and refresh still runs.
        try{
            // These returns call refresh() before leaving the method.
            val npcData : ResourcesRepo.NpcData = ResourcesRepo.npcData[typeNpc] ?: return refresh()
            val dialogsJSON : JSONObject = npcData.dialogs ?: return refresh()

            for(dialogName : String in dialogsJSON.keys()){
                val dialogJSON : JSONObject = dialogsJSON.getJSONObject(dialogName)

                // A missing or blank node text becomes a single space.
                val dialogText : String = dialogJSON.optString("text", " ").let { if (it.isBlank()) " " else it }
                val answers = ArrayList<Answer>()
                val answersJSON : JSONArray = dialogJSON.getJSONArray("answers")
                for (j in 0 until answersJSON.length()){
                    val answerJson : JSONObject = answersJSON.getJSONObject(j)
                    var action : String = ""
                    // Only the first present key is used, in the order action, goto, startQuest,
                    // endQuest; e.g. {"goto":"quests"} becomes "goto(quests)" and {"startQuest":5}
                    // becomes "startQuest(5)".
                    if (answerJson.has("action")) action = answerJson.optString("action")
                    else if (answerJson.has("goto")) action = "goto(${answerJson.getString("goto")})"
                    else if (answerJson.has("startQuest")) action = "startQuest(${answerJson.getInt("startQuest")})"
                    else if (answerJson.has("endQuest")) action = "endQuest(${answerJson.getInt("endQuest")})"

                    var filter : String? = null
                    // Likewise only one filter source is used: an explicit string, else "with",
                    // else "without". For example, with [3,7] becomes
                    // "withQuest(3)&&withQuest(7)", and an empty array gives a blank filter that
                    // always passes.
                    if (answerJson.has("filter")) {
                        filter = answerJson.optString("filter")
                    } else if (answerJson.has("with")) {
                        val req = answerJson.getJSONArray("with")
                        val parts = mutableListOf<String>()
                        for (k in 0 until req.length()) parts.add("withQuest(${req.getInt(k)})")
                        filter = parts.joinToString("&&")
                    } else if (answerJson.has("without")) {
                        val bad = answerJson.getJSONArray("without")
                        val parts = mutableListOf<String>()
                        for (k in 0 until bad.length()) parts.add("withoutQuest(${bad.getInt(k)})")
                        filter = parts.joinToString("&&")
                    }

                    if (answerJson.has("text")){
                        var finalAction = action
                        // In the root node, an answer without an action leads to the "quests" node
                        // when the NPC defines one.
                        if (finalAction.isBlank() && dialogName == "root" && dialogsJSON.has("quests")) {
                            finalAction = "goto(quests)"
                        }
                        // An answer that still has no action closes the dialog when its text is
                        // "Пока" or "Пока."; any other action-less text answer is dropped.
                        if (finalAction.isBlank()) {
                            val answerText = answerJson.optString("text", "")
                            finalAction = if (answerText.equals("Пока.", ignoreCase = true) || answerText.equals("Пока", ignoreCase = true)) "close" else ""
                        }
                        if (finalAction.isNotBlank()) {
                            val text : String = answerJson.getString("text")
                            val answer : Answer = Answer.Text(text, finalAction, filter)

                            answers.add(answer)
                        }
                    }
                    // An input answer keeps the raw action, without the fallbacks above, and is
                    // dropped when that action is blank; a JSON answer with both "text" and
                    // "input" yields two entries.
                    if (answerJson.has("input")){
                        val varName : String = answerJson.getString("var")
                        val answer : Answer.Input = Answer.Input(varName, action, filter)
                        if (answer.action.isNotBlank()) {
                            answers.add(answer)
                        }
                    }
                }

                dialogs[dialogName] = Dialog(dialogText, answers)
            }
        }catch (exception : Exception){ exception.printStackTrace() }

        refresh()
    }

    // Returns true for a null or blank filter and when there is no hero. Otherwise every &&-joined
    // part must hold. Parts matching neither pattern are ignored. For example, "withoutQuest(4)"
    // fails if quest 4 is active, or if it is one-time and already in oneTimeQuestsDone.
    private fun passesFilter(filter: String?): Boolean {
        if (filter.isNullOrBlank()) return true
        val hero = gameState.hero ?: return true
        val oneTimeDone = hero.oneTimeQuestsDone
        val parts = filter.split("&&").map { it.trim() }.filter { it.isNotEmpty() }
        fun questId(s: String, prefix: String): Int? {
            // The anchored pattern takes the whole part, so "withQuest(12)" gives 12, while
            // "withQuest(x)" or "withoutQuest(12)" tested with the withQuest prefix gives null.
            val re = Regex("^${prefix}\\((\\d+)\\)$")
            return re.find(s)?.groupValues?.get(1)?.toInt()
        }
        for (p in parts) {
            questId(p, "withQuest")?.let { qid ->
                if (!hero.quests.contains(qid)) return false
            }
            questId(p, "withoutQuest")?.let { qid ->
                if (hero.quests.contains(qid)) return false
                // одноразовый квест уже сдан — взять его снова нельзя
                if (oneTimeDone.contains(qid) && QuestRepeatability.isOneTimeQuest(qid)) return false
            }
        }
        return true
    }

    // Rebuilds only the answer area and the text; it is called after every node change, including
    // from asynchronous server results.
    internal fun refresh(){
        buttonTable.clearChildren()
        val heroQ  = gameState.hero?.quests

        // A result name with no node of its own, e.g. "questTakeSuccess(5)" when the NPC defines
        // no such node, sends the player back to root.
        if (dialogs[currentDialog] == null) currentDialog = "root"

        // If even root is absent, only a blank text is shown and no answers are built.
        val dialog : Dialog = dialogs[currentDialog] ?: return setDText(" ", false)
        try{
            setDText(dialog.text, dialog.text.length > 40)
        }catch (exception: Exception){
            exception.printStackTrace()
            setDText(" ", false)
        }
        // Without a skin nothing more can be built, so the answer area stays empty.
        val s : Skin = skin?: return
        for (answer : Answer in dialog.answers) {
            // The filter is read from whichever subtype the answer is, then checked against the
            // hero's current quests each time the node is shown.
            val filterStr = (answer as? Answer.Text)?.filter ?: (answer as? Answer.Input)?.filter

            if (!passesFilter(filterStr)) continue
            if (answer is Answer.Text) {
                // ✅ Кнопка ответа — тёплый стиль с бордюром
                val btnBorder = Color(0.38f, 0.35f, 0.32f, 1f)
                val btnFill   = Color(0.20f, 0.18f, 0.16f, 0.98f)
                val btnHover  = Color(0.28f, 0.25f, 0.22f, 0.98f)
                val btnText   = Color(0.75f, 0.90f, 0.75f, 1f)  // зеленоватый — ответ игрока

                // The outer table's 1-pixel padding shows its border colour around the inner fill
                // table; hovering swaps only the inner background.
                val answerBtn = Table().apply {
                    pad(1f)
                    background = DrawUtils.generateDrawableColor(btnBorder)
                    val inner = Table().apply {
                        background = DrawUtils.generateDrawableColor(btnFill)
                        val lbl = Label("  •  ${answer.text}", s).apply {
                            setFontScale(0.96f)
                            setColor(btnText)
                            setAlignment(Align.left)
                            setWrap(true)
                        }
                        add(lbl).pad(10f, 14f, 10f, 14f).left().growX()
                    }
                    add(inner).growX()
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent, x: Float, y: Float) {
                            // The click runs the action first; it may call refresh, which rebuilds
                            // buttonTable and removes this very button.
                            decodeAction(answer.action)
                            super.clicked(event, x, y)
                        }
                        override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                            inner.background = DrawUtils.generateDrawableColor(btnHover)
                            super.enter(event, x, y, pointer, fromActor)
                        }
                        override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                            inner.background = DrawUtils.generateDrawableColor(btnFill)
                            super.exit(event, x, y, pointer, toActor)
                        }
                    })
                }
                buttonTable.add(answerBtn).growX().padBottom(6f).row()
            }
            if(answer is Answer.Input){
                // The field and its Ok button share one row. On submit the text is stored under
                // the var name before the action runs, so a {name} argument in that action
                // resolves to what was just typed.
                val answerField = TextField("", s)
                answerField.name = answer.name
                
                val submitButton = TextButton("Ok", s)
                submitButton.addListener(object : ClickListener(){
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        inputValues[answer.name] = answerField.text
                        decodeAction(answer.action)
                        super.clicked(event, x, y)
                    }
                })
                buttonTable.add(answerField).left()
                buttonTable.add(submitButton).left().row()
            }
        }

        // pack sizes the dialog to the new content, then it is centred on whole pixels, e.g. stage
        // width 800 and dialog width 450 give x = 175.
        pack()
        if (stage != null) setPosition(Math.round((stage.width - width) / 2f).toFloat(), Math.round((stage.height - height) / 2f).toFloat())
    }

    // Each wrapper form decodes its inner argument recursively before acting, so an argument may
    // be a literal, a {var} lookup or another form. For example, "goto({dest})" with dest = "shop"
    // resolves "{dest}" to "shop" and shows that node, and "openShop(3)" calls onOpenTrade(3). A
    // non-numeric argument to a numeric form makes toInt throw. The greedy (.*) keeps nested
    // parentheses, so "goto(a(b))" yields "a(b)".
    fun decodeAction(data : String, callback : ((string : String) -> Unit)? = null){
        val match1 = Regex("^newGroup\\((.*)\\)$").find(data)
        if(match1 != null) {
            // The resolved name is sent to the server; the result node is shown inside
            // gameState.contextCall, since newGroup invokes its callback straight from the
            // response handler.
            decodeAction(match1.groupValues[1]) {
                newGroup(it) { next ->
                    gameState.contextCall {
                        currentDialog = next
                        refresh()
                        callback?.invoke(next)
                    }
                }
            }
            return
        }

        val match2 = Regex("^close$").find(data)
        if(match2 != null) {
            // Closing does not invoke the callback.
            hide()
            return
        }

        val match3 = Regex("^goto\\((.*)\\)$").find(data)
        if(match3 != null) {
            decodeAction(match3.groupValues[1]){
                currentDialog = it
                refresh()
            }
            return
        }

        val match4 = Regex("^openShop\\((.*)\\)$").find(data)
        if(match4 != null){
            decodeAction(match4.groupValues[1]) {
                onOpenTrade(it.toInt())
            }
            return
        }

        val match4b = Regex("^openRepaShop\\((.*)\\)$").find(data)
        if(match4b != null){
            decodeAction(match4b.groupValues[1]) {
                onOpenRepaTrade(it.toInt())
            }
            return
        }

        val match5 = Regex("^openStash\\((.*)\\)$").find(data)
        if(match5 != null){
            decodeAction(match5.groupValues[1]) {
                onOpenStash(it.toInt())
            }
            return
        }

        val match6 = Regex("^startQuest\\((.*)\\)$").find(data)
        if (match6 != null) {
            // startQuest already wraps its callback in gameState.contextCall, so the node switch
            // here needs no wrapper of its own.
            decodeAction(match6.groupValues[1]) {
                val id = it.toInt()
                startQuest(id) { next ->
                    currentDialog = next
                    refresh()
                    callback?.invoke(next)
                }
            }
            return
        }

        val match7 = Regex("^endQuest\\((.*)\\)$").find(data)
        if (match7 != null) {
            decodeAction(match7.groupValues[1]) {
                val id = it.toInt()
                endQuest(id) { next ->
                    currentDialog = next
                    refresh()
                    callback?.invoke(next)
                }
            }
            return
        }
        // The repair forms take no argument and must match the whole string exactly.
        val matchTechWeapon = Regex("^techRepairWeapon$").find(data)
        if (matchTechWeapon != null) {
            techRepair(false) {
                currentDialog = it
                refresh()
                callback?.invoke(it)
            }
            return
        }
        val matchTechArmor = Regex("^techRepairArmor$").find(data)
        if (matchTechArmor != null) {
            techRepair(true) {
                currentDialog = it
                refresh()
                callback?.invoke(it)
            }
            return
        }
        val match8 = Regex("^\\{(.*)\\}$").find(data)
        if(match8 != null){
            // A "{name}" argument yields the stored input, or an empty string if nothing was typed
            // under that name.
            callback?.invoke(inputValues[match8.groupValues[1]] ?: "")
            return
        }
        // Anything else is a literal and is passed unchanged; at top level, with no callback, an
        // unrecognised action does nothing.
        callback?.invoke(data)
    }
    
    private fun startQuest(id : Int, callback: ((next : String) -> Unit)?){
        // Without a hero the request is never sent and the callback never runs. Responses of
        // another type, or other enum values, are ignored.
        val hero : Hero = gameState.hero ?: return

        hero.beginQuest(id){
            if(it is StartQuestResponseBin){
                when (it){
                    StartQuestResponseBin.SUCCESS -> gameState.contextCall { 
                        // The id is added locally before the callback's refresh, so
                        // withQuest/withoutQuest filters on the next node already see the new
                        // quest.
                        hero.quests.add(id)
                        Sounds.playQuestStart()
                        callback?.invoke("questTakeSuccess($id)") 
                    }
                    StartQuestResponseBin.QUEST_ALREADY_EXIST -> gameState.contextCall { callback?.invoke("questAlreadyExist($id)") }
                    StartQuestResponseBin.CANT_TAKE -> gameState.contextCall { callback?.invoke("questCantTake($id)") }
                    else -> {}
                }
            }
        }
    }

    private fun endQuest(id : Int, callback: ((next : String) -> Unit)?){
        // On SUCCESS the quest leaves the active list, and a one-time quest is recorded as done,
        // so a withoutQuest filter keeps hiding its offer from then on.
        val hero : Hero = gameState.hero ?: return

        hero.endQuest(id){
            if(it is EndQuestResponseBin){
                when (it){
                    EndQuestResponseBin.SUCCESS -> gameState.contextCall {
                        // Удаляем квест из локального списка
                        hero.quests.remove(id)
                        // Для одноразового квеста помечаем выполненным
                        if (QuestRepeatability.isOneTimeQuest(id)) {
                            hero.oneTimeQuestsDone.add(id)
                        }
                        Sounds.playQuestEnd()
                        callback?.invoke("questEndSuccess($id)")
                    }
                    EndQuestResponseBin.NO_NEEDED_ITEMS -> gameState.contextCall { callback?.invoke("questNoNeededItems($id)") }
                    EndQuestResponseBin.NO_STASH_SLOTS -> gameState.contextCall { callback?.invoke("questNoStashSlots($id)") }
                    else -> {}
                }
            }
        }
    }

    private fun newGroup(name : String, callback: ((next : String) -> Unit)?){
        // Unlike the quest methods, this calls back directly from the response handler; the caller
        // in decodeAction adds the contextCall.
        val hero : Hero = gameState.hero ?: return

        hero.newClan(name){
            if(it is CreateNewClanResponseBin){
                when (it){
                    CreateNewClanResponseBin.SUCCESS -> callback?.invoke("clanCreated")
                    CreateNewClanResponseBin.CLAN_ALREADY_EXIST -> callback?.invoke("clanAlreadyExist")
                    CreateNewClanResponseBin.SO_LONG_CLAN_NAME -> callback?.invoke("soLongClanName")
                    CreateNewClanResponseBin.NO_MONEY -> callback?.invoke("noMoney")
                    CreateNewClanResponseBin.PLAYER_HAS_CLAN -> callback?.invoke("playerHasClan")
                    else -> {}
                }
            }
        }
    }
    
    // === BINCO РЕМОНТ ===
    private fun techRepair(isArmor: Boolean, callback: ((next: String) -> Unit)?) {
        val hero = gameState.hero ?: return
        // One handler serves both repair kinds, mapping the result to a node name, e.g. NO_TARGET
        // for armor gives "tech_repair_armor_missing"; NO_MONEY gives the same name for both
        // kinds.
        val handler: (BincoInterface) -> Unit = {
            if (it is TechRepairResponseBin) {
                gameState.contextCall {
                    val resBin = it as TechRepairResponseBin
                    val next = when (resBin) {
                        TechRepairResponseBin.SUCCESS -> if (isArmor) "tech_repair_armor_success" else "tech_repair_weapon_success"
                        TechRepairResponseBin.NO_MONEY -> "tech_repair_no_money"
                        TechRepairResponseBin.NO_TARGET -> if (isArmor) "tech_repair_armor_missing" else "tech_repair_weapon_missing"
                        TechRepairResponseBin.NOT_NEEDED -> if (isArmor) "tech_repair_armor_not_needed" else "tech_repair_weapon_not_needed"
                    }
                    callback?.invoke(next)
                }
            }
        }
        // Only the request differs between armor and weapon; both responses go through the same
        // handler.
        if (isArmor) {
            hero.techRepairArmor(handler)
        } else {
            hero.techRepairWeapon(handler)
        }
    }
    
    private fun parseFilters(data : String) : Boolean {
        return true
    }

    private fun setDText(text: String?, formatText: Boolean) {
        // Runs of two or more spaces collapse into one and newlines are removed before
        // substitution.
        var formatedText : String? = if(text != null) text.replace(Regex("([ ]{2,})"), " ").replace("\n", "") else null
        for ((name : String, value : String) in inputValues){
            // введённое игроком значение подставляется буквально
            formatedText = formatedText?.replace(Regex("\\{$name\\}"), Regex.escapeReplacement(value))
        }
        // A null or blank result is shown as a single space.
        val toShow = formatedText?.takeIf { it.isNotBlank() } ?: " "
        try {
            textLabel.setText(toShow)
            textLabel.pack()
        } catch (exception: Exception) {
            exception.printStackTrace()
            textLabel.setText(" ")
            textLabel.pack()
        }
    }

    private fun hyphenation(tokenizer: StringTokenizer, dlina: Int): String {
        val text = StringBuilder()
        var dlinnastroki = 0
        while (tokenizer.hasMoreTokens()) {
            val ts = tokenizer.nextToken()
            if (dlinnastroki > dlina && ts == " ") {
                dlinnastroki = 0
                text.append("\n")
            }else {
                dlinnastroki += ts.length
                text.append(ts)
            }
        }
        return text.toString()
    }

    // One node: its text and its answers in the order they appear in the JSON.
    data class Dialog(val text: String, val answers: ArrayList<Answer>)
    
    // Text renders as a clickable button and Input as a field with an Ok button; Input.name is the
    // key its value is stored under in inputValues.
    sealed class Answer{
        class Text(val text : String, val action : String, val filter : String? = null) : Answer()
        class Input(val name : String, val action : String, val filter : String? = null) : Answer()
    }
}
