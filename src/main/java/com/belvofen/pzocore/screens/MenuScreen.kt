/*
 * Runs the pre-game screen on a 1280x720 stage: a main menu, a login/registration form, an authors
 * page and a row of link buttons, all switched by toggling group visibility behind a short black
 * fade. Pressing OK checks the field lengths, then sends a registration or login request over
 * game.connection; a successful login is followed by a hero-data request, whose reply goes to
 * game.startGame. Each frame, render pumps the connection, resends a pending request every 2.5 s
 * and gives up after 20 s. The request timestamps and in-flight flags are the state shared by
 * render, ok, the send methods and their reply callbacks; clearPendingRequests zeroes them so
 * later replies are dropped. UiGen paints every procedural texture and keeps them until dispose.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.VersionBadge
import com.belvofen.pzocore.utils.MobileTextInputFix
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzocore.utils.Util
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.GetHeroDataResponseBin
import com.belvofen.pzoprotocol.LoginBannedResponseBin
import com.belvofen.pzoprotocol.auth.LoginRequestBin
import com.belvofen.pzoprotocol.auth.LoginResponseBin
import com.belvofen.pzoprotocol.auth.RegistrationRequestBin
import com.belvofen.pzoprotocol.auth.RegistrationResponseBin

/**
 * The whole screen shares the one GameState for its skin, connection, and the contextCall and
 * startGame hand-offs.
 */
class MenuScreen(var game: GameState) : Screen {

    private companion object {
        /**
         * How long a login or registration wait, and then a hero-data wait, may last before render
         * ends it with a timeout message.
         */
        private const val AUTH_TIMEOUT_MS = 20_000L
        private const val HERO_TIMEOUT_MS = 20_000L
        /**
         * Minimum gap between resends of a still-unanswered login or hero-data request. Against
         * the 20 s timeouts this allows about eight resends per wait.
         */
        private const val RETRY_INTERVAL_MS = 2_500L
    }

    // ---------------- SETTINGS ----------------
    private val MENU_X = 120f
    /**
     * Main menu item tops step down by MENU_ITEM_H + MENU_GAP = 96, giving y = 520, 424, 328 and
     * 232 for the four items.
     */
    private val MENU_Y_TOP = 520f
    private val MENU_W = 560f
    private val MENU_ITEM_H = 78f
    private val MENU_GAP = 18f

    /**
     * In stage coordinates the auth group spans x 95..855 and y 210..630.
     */
    private val AUTH_PANEL_X = 95f
    private val AUTH_PANEL_Y = 210f
    private val AUTH_PANEL_W = 760f
    private val AUTH_PANEL_H = 420f

    /**
     * Inner padding, title band and OK button size used by buildAuthLayout, all relative to the
     * auth panel's lower-left corner.
     */
    private val P_PAD = 26f
    private val P_TITLE_H = 44f
    private val P_BTN_H = 74f
    private val P_BTN_W = 280f

    /**
     * Height of each input background, which the text field sits inside with a 14/10 inset.
     */
    private val FIELD_H = 64f
    private val FIELD_GAP = 18f

    /**
     * Square size of the show/hide password toggle drawn inside the right end of the password
     * field.
     */
    private val EYE_W = 54f
    private val EYE_H = 54f

    // ---------------- DATA ----------------
    internal var login: String = Util.localSave.loadstring("login", "")
    /**
     * Both values start from the locally saved strings, with "" as the default. ok() overwrites
     * them from the fields, and openAuth puts them back into the fields in login mode.
     */
    internal var password: String = Util.localSave.loadstring("password", "")

    // ---------------- GFX ----------------
    private val gen = UiGen()
    /**
     * Loaded by this screen and disposed in dispose(), apart from the textures UiGen owns.
     */
    private val bgTexture = Texture("menu/menufon.png")

    private val background = Image(bgTexture).apply {
        setFillParent(true)
        touchable = Touchable.disabled
    }

    /**
     * Full-screen darkening toward the edges, baked once at 1280x720. It ignores touches so it
     * never swallows clicks meant for the menu.
     */
    private val vignette = Image(TextureRegionDrawable(gen.vignetteRegion(1280, 720, strength = 0.62f))).apply {
        setFillParent(true)
        touchable = Touchable.disabled
    }

    /**
     * A faint line on every third row, overlaid across the whole stage.
     */
    private val scanlines = Image(TextureRegionDrawable(gen.scanlinesRegion(1280, 720, alpha = 0.06f, step = 3))).apply {
        setFillParent(true)
        touchable = Touchable.disabled
    }

    // ---------------- TEXT ----------------
    private val zapros = Label("Запрос на сервер", game.skin).apply {
        color = Color(0.72f, 1f, 0.72f, 1f)
        setWidth(MENU_W + 220f)
        setAlignment(Align.left)
        setPosition(MENU_X, 640f)
        setWrap(true)
        // Shared status line for waits, errors and kick/ban text. It stays hidden until setMessage
        // shows it.
        isVisible = false
    }

    /**
     * Sits at y = 630, above the first menu item. It is hidden whenever the auth form or the
     * authors page is open.
     */
    internal val gameTitle = Label("PROJECT ZONE ONLINE 2D", game.skin).apply {
        color = Color(0.85f, 0.98f, 0.85f, 0.95f)
        setFontScale(1.5f)
        pack()
        setPosition(MENU_X, MENU_Y_TOP + 110f)
        touchable = Touchable.disabled
    }
    /**
     * 448 px wide (80% of MENU_W) and placed 18 px under the title.
     */
    internal val menuDivider = Image(gen.dirtyDividerDrawable((MENU_W * 0.8f).toInt(), 6)).apply {
        setSize(MENU_W * 0.8f, 6f)
        setPosition(MENU_X, MENU_Y_TOP + 92f)
        touchable = Touchable.disabled
    }
    /**
     * true means the auth form works as login, false means registration. The chosen menu item sets
     * it before openAuth, and ok() branches on it.
     */
    internal var autreg = true

    // ---------------- GROUPS ----------------
    private lateinit var itemLogin: MenuItem
    /**
     * Assigned only in buildUi, which init runs, so they are set before any other method can run.
     */
    private lateinit var itemReg: MenuItem
    private lateinit var itemAuthors: MenuItem
    private lateinit var itemQuit: MenuItem
    private lateinit var okItem: MenuItem
    internal lateinit var backItem: MenuItem

    /**
     * Holds the four main items. Their order in this group is also the order of the staggered
     * entry animation.
     */
    internal val menu = Group()
    internal val gautreg = Group()
    internal val authorsGroup = Group()
    internal val socialGroup = Group()

    /**
     * Black full-screen layer that fadeSwitch animates. Its alpha stays 0 at rest, and it is not
     * touchable, so clicks pass through.
     */
    private val fadeOverlay = Image(gen.solidDrawable()).apply {
        setFillParent(true)
        color = Color(0f, 0f, 0f, 0f)
        touchable = Touchable.disabled
    }
    /**
     * Pinned 22 px from the right edge and 18 px from the top of the 1280x720 virtual screen.
     */
    private val versionBadge = VersionBadge.create(game.skin).apply {
        setPosition(1280f - width - 22f, 720f - height - 18f)
    }
    /**
     * The order of addActor calls here is the draw order: backgrounds first, then content groups,
     * then the fade overlay and the badge on top.
     */
    private val stage = Stage(MobileUi.createUiViewport(1280f, 720f)).apply {
        addActor(background)
        addActor(vignette)
        addActor(scanlines)
        addActor(gameTitle)
        addActor(menuDivider)

        addActor(menu)
        addActor(gautreg)
        addActor(zapros)
        addActor(authorsGroup)
        addActor(socialGroup)
        addActor(fadeOverlay)
        addActor(versionBadge)
    }

    /**
     * Drawn at the auth group's origin at full panel size, so the other form children are laid out
     * in panel-local coordinates.
     */
    private val authPanel = Image(gen.panelDrawable(AUTH_PANEL_W.toInt(), AUTH_PANEL_H.toInt())).apply {
        setPosition(0f, 0f)
        setSize(AUTH_PANEL_W, AUTH_PANEL_H)
        touchable = Touchable.disabled
    }

    /**
     * Its text is swapped between the login and registration titles by openAuth.
     */
    private val titleAuth = Label("ВХОД", game.skin).apply {
        color = Color(0.84f, 0.96f, 0.84f, 0.95f)
        setFontScale(1.05f)
        setPosition(P_PAD, AUTH_PANEL_H - P_PAD - 24f)
    }

    // ---- inputs block (fully inside panel)
    private val fieldW = AUTH_PANEL_W - P_PAD * 2f

    // LOGIN field
    private val loginLabel = Label("ЛОГИН", game.skin).apply {
        color = Color(0.7f, 0.86f, 0.7f, 0.85f)
        setPosition(P_PAD, AUTH_PANEL_H - P_TITLE_H - 24f)
    }

    /**
     * Purely decorative background. The TextField drawn over it takes the input.
     */
    private val loginFieldBg = Image(gen.fieldDrawable(fieldW.toInt(), FIELD_H.toInt())).apply {
        touchable = Touchable.disabled
    }

    /**
     * Starts with the saved login. Input is capped at 10 characters and limited to glyphs the skin
     * font can draw.
     */
    private val loginTextField: TextField = TextField(login, game.skin).apply {
        maxLength = 10
        setOnlyFontChars(true)
    }

    // PASS field
    private val passLabel = Label("ПАРОЛЬ", game.skin).apply {
        color = Color(0.7f, 0.86f, 0.7f, 0.85f)
    }

    private val passFieldBg = Image(gen.fieldDrawable(fieldW.toInt(), FIELD_H.toInt())).apply {
        touchable = Touchable.disabled
    }

    /**
     * Starts with the saved password and is masked with '*' until the eye toggle is pressed. It
     * accepts at most 15 characters.
     */
    private val passwordTextField: TextField = TextField(password, game.skin).apply {
        maxLength = 15
        setPasswordCharacter('*')
        setPasswordMode(true)
        setOnlyFontChars(true)
    }

    // eyes
    private val eyeOn = Image(gen.eyeDrawable(on = true, w = EYE_W.toInt(), h = EYE_H.toInt())).apply { isVisible = false }
    private val eyeOff = Image(gen.eyeDrawable(on = false, w = EYE_W.toInt(), h = EYE_H.toInt())).apply { isVisible = true }

    /**
     * Non-zero while a hero-data reply is awaited. render measures the timeout from this time.
     */
    private var heroDataRequestedAt = 0L
    /**
     * Non-zero while a login or registration wait is open. The registration callback also uses 0
     * here to drop a late reply.
     */
    internal var authRequestedAt = 0L
    /**
     * True between sendLoginRequest and the first login reply. While it is set, render may resend
     * the request and the login callback accepts a reply.
     */
    internal var authInFlight = false
    /**
     * The same role as authInFlight, for the hero-data request.
     */
    private var heroInFlight = false

    /**
     * Times of the latest sends, so render spaces resends RETRY_INTERVAL_MS apart.
     */
    private var lastAuthRetryAt = 0L
    private var lastHeroRetryAt = 0L
    /**
     * The eye listeners are attached before buildUi places the eyes inside the auth group.
     */
    init {
        // Clicking the visible eye hides the password again and shows the other icon.
        eyeOn.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                passwordTextField.setPasswordMode(true)
                eyeOn.isVisible = false
                eyeOff.isVisible = true
                super.clicked(event, x, y)
            }
        })
        // Reveals the password text and swaps in the open-eye icon.
        eyeOff.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                passwordTextField.setPasswordMode(false)
                eyeOn.isVisible = true
                eyeOff.isVisible = false
                super.clicked(event, x, y)
            }
        })

        // Every property above is already initialized at this point, so buildUi can use the stage,
        // the generator and the form widgets.
        buildUi()
    }

    /**
     * Title and divider fade in, then the menu items slide in one after another. show() runs this
     * on every display of the screen.
     */
    private fun animateMainMenu() {
        // стартовые значения
        gameTitle.color.a = 0f
        menuDivider.color.a = 0f
        // Each item is made transparent and shifted 40 px left; the matching moveBy(+40) below
        // brings it back to its layout position.
        menu.children.forEach {
            it.color.a = 0f
            it.moveBy(-40f, 0f)
        }

        // заголовок
        gameTitle.setScale(0.95f)
        // The title pops from 95% to full size while fading in over 0.35 s.
        gameTitle.addAction(
            Actions.parallel(
                Actions.fadeIn(0.35f),
                Actions.scaleTo(1f, 1f, 0.35f, Interpolation.sineOut)
            )
        )
        menuDivider.addAction(
            Actions.sequence(
                Actions.delay(0.10f),
                Actions.fadeIn(0.35f)
            )
        )

        // пункты — поочерёдно
        var delay = 0.15f
        // Start delays grow by 0.08 s, so the four items begin at 0.15, 0.23, 0.31 and 0.39 s.
        menu.children.forEach { btn ->
            btn.addAction(
                Actions.sequence(
                    Actions.delay(delay),
                    Actions.parallel(
                        Actions.fadeIn(0.25f),
                        Actions.moveBy(40f, 0f, 0.25f, Interpolation.fade)
                    )
                )
            )
            delay += 0.08f
        }
    }
    /**
     * The action runs while the overlay is fully opaque (after 0.18 s), so the visibility swap is
     * hidden. The overlay then fades back out over 0.18 s.
     */
    private fun fadeSwitch(action: () -> Unit) {
        fadeOverlay.color.a = 0f
        fadeOverlay.addAction(
            Actions.sequence(
                Actions.fadeIn(0.18f),
                Actions.run { action() },
                Actions.fadeOut(0.18f)
            )
        )
    }

    // ---------------- LAYOUT ----------------
    private fun buildAuthLayout() {
        // кнопки внизу (в одну строку)
        val bottomPad = P_PAD
        val inputsTop = bottomPad + P_BTN_H

        // заголовок
        val titleY = AUTH_PANEL_H - P_PAD - 24f
        // Stacks the form from the top of the 760x420 panel: title at y 370, login label at 334,
        // login field at 262..326, password label at 240, password field at 168..232, and the
        // buttons along the bottom at y 26.
        titleAuth.setPosition(P_PAD, titleY)

        val labelToTitleGap = 36f
        val labelToFieldGap = 8f
        val fieldToLabelGap = 22f

        // --------- LOGIN ----------
        val loginLabelY = titleY - labelToTitleGap
        // Label baseline, minus an 8 px gap, minus the 64 px field height, gives the field's
        // bottom edge: 334 - 8 - 64 = 262.
        val loginFieldY = loginLabelY - labelToFieldGap - FIELD_H

        loginLabel.setPosition(P_PAD, loginLabelY)
        loginFieldBg.setSize(fieldW, FIELD_H)
        loginFieldBg.setPosition(P_PAD, loginFieldY)

        val tfPadX = 14f
        val tfPadY = 10f
        // The text field is inset 14 px horizontally and 10 px vertically inside its background,
        // so it is 708 - 28 = 680 px wide.
        loginTextField.setPosition(P_PAD + tfPadX, loginFieldY + tfPadY)
        loginTextField.width = fieldW - tfPadX * 2f

        // --------- PASSWORD ----------
        val passLabelY = loginFieldY - fieldToLabelGap
        // 22 px below the login field: 262 - 22 = 240, then 240 - 8 - 64 = 168.
        val passFieldY = passLabelY - labelToFieldGap - FIELD_H

        passLabel.setPosition(P_PAD, passLabelY)
        passFieldBg.setSize(fieldW, FIELD_H)
        passFieldBg.setPosition(P_PAD, passFieldY)

        // Leaves 70 px on the right for the eye, so the password text area is 680 - 70 = 610 px
        // wide and never runs under the icon.
        val eyeZone = EYE_W + 16f
        passwordTextField.setPosition(P_PAD + tfPadX, passFieldY + tfPadY)
        passwordTextField.width = fieldW - tfPadX * 2f - eyeZone

        eyeOn.setSize(EYE_W, EYE_H)
        eyeOff.setSize(EYE_W, EYE_H)

        // Right-aligned 10 px inside the field at x = 26 + 708 - 54 - 10 = 670, and vertically
        // centered at y = 168 + 5 = 173.
        val eyeX = P_PAD + fieldW - EYE_W - 10f
        val eyeY = passFieldY + (FIELD_H - EYE_H) / 2f

        eyeOn.setPosition(eyeX, eyeY)
        eyeOff.setPosition(eyeX, eyeY)

        // ---- кнопки (низ) ----
        backItem.setPosition(P_PAD, bottomPad)

        // Centers the 280 px OK button on the 760 px panel: x = 240.
        val okX = (AUTH_PANEL_W - P_BTN_W) / 2f
        okItem.setPosition(okX, bottomPad)
    }

    /**
     * Input is routed to this stage before anything else runs. closeAll also drops any pending
     * request state left over from an earlier visit.
     */
    override fun show() {
        Gdx.input.inputProcessor = stage
        // Shown again after the game (lost connection, kick), the menu starts from its main page.
        closeAll()
        // The menu entry animation is restarted on each show().
        Sounds.startMenuMusic()
        animateMainMenu()

    }
    // ---------------- UI ----------------
    private fun buildUi() {
        // MAIN MENU ITEMS
        itemLogin = MenuItem("ВХОД", MENU_X, MENU_Y_TOP, MENU_W, MENU_ITEM_H) {
            // Sets login mode before openAuth runs, so openAuth fills the fields with the saved
            // credentials.
            fadeSwitch {
                autreg = true
                openAuth()
            }
        }
        // Registration mode makes openAuth clear both fields instead of filling in the saved ones.
        itemReg = MenuItem("РЕГИСТРАЦИЯ", MENU_X, MENU_Y_TOP - (MENU_ITEM_H + MENU_GAP) * 1f, MENU_W, MENU_ITEM_H) {
            fadeSwitch {
                autreg = false
                openAuth()
            }
        }
        // Hides the menu, title, divider and link row, and shows the authors page together with
        // the shared back button.
        itemAuthors = MenuItem("АВТОРЫ", MENU_X, MENU_Y_TOP - (MENU_ITEM_H + MENU_GAP) * 2f, MENU_W, MENU_ITEM_H) {
            fadeSwitch {
                menu.isVisible = false
                socialGroup.isVisible = false
                gameTitle.isVisible = false
                menuDivider.isVisible = false
                authorsGroup.isVisible = true
                backItem.isVisible = true
            }
        }
        // Exits immediately, without going through fadeSwitch.
        itemQuit = MenuItem("ВЫХОД", MENU_X, MENU_Y_TOP - (MENU_ITEM_H + MENU_GAP) * 3f, MENU_W, MENU_ITEM_H) {
            Gdx.app.exit()
        }.apply {
            setDanger()
        }

        // Cleared first so the menu holds exactly these four items.
        menu.clearChildren()
        menu.addActor(itemLogin)
        menu.addActor(itemReg)
        menu.addActor(itemAuthors)
        menu.addActor(itemQuit)

        socialGroup.clearChildren()
        socialGroup.isVisible = true
        // The phone flag shrinks the link buttons and centers the row; otherwise the row starts at
        // a fixed x of 615.
        val phoneMenu = MobileUi.isPhoneLayout(Gdx.graphics.width, Gdx.graphics.height)
        val socialY = if (phoneMenu) 58f else 70f
        val socialH = if (phoneMenu) 60f else 70f
        val socialW = if (phoneMenu) 178f else 210f
        val socialGap = if (phoneMenu) 10f else 14f
        // Phone: 3*178 + 2*10 = 554, starting at x = 363. Otherwise: 3*210 + 2*14 = 658, from x =
        // 615 to 1273.
        val socialRowW = socialW * 3f + socialGap * 2f
        val socialX = if (phoneMenu) (1280f - socialRowW) / 2f else 615f
        // Each link button opens its address through the platform's URI handler.
        val openUrl: (String) -> Unit = { url -> Gdx.net.openURI(url) }
        val itemVk = MenuItem("Группа ВК", socialX + (socialW + socialGap) * 0f, socialY, socialW, socialH) {
            openUrl("https://vk.example/")
        }.apply {
            setCompact()
        }
        val itemSite = MenuItem("Офф. Сайт", socialX + (socialW + socialGap) * 1f, socialY, socialW, socialH) {
            openUrl("https://site.example/")
        }.apply {
            setCompact()
        }
        val itemTelegram = MenuItem("Телеграм", socialX + (socialW + socialGap) * 2f, socialY, socialW, socialH) {
            openUrl("https://telegram.example/")
        }.apply {
            setCompact()
        }
        socialGroup.addActor(itemVk)
        socialGroup.addActor(itemSite)
        socialGroup.addActor(itemTelegram)

        // BACK BUTTON (global)
        backItem = MenuItem("НАЗАД", 60f, 70f, 280f, 78f) { fadeSwitch { closeAll() } }.apply { setCompact()}
        // The back button belongs to the stage rather than to a content group, so the same button
        // can close both the auth form and the authors page through closeAll.
        stage.addActor(backItem)
        backItem.isVisible = false

        // OK BUTTON
        okItem = MenuItem("ОК", 0f, 0f, P_BTN_W, P_BTN_H) { ok() }.apply {
            // Compact font with centered text; its position inside the panel is set by
            // buildAuthLayout.
            setCompact()
            centerText()
        }

        // AUTH GROUP
        gautreg.clearChildren()
        // Children of gautreg are positioned relative to this origin at (95, 210).
        gautreg.setPosition(AUTH_PANEL_X, AUTH_PANEL_Y)
        gautreg.setSize(AUTH_PANEL_W, AUTH_PANEL_H)

        gautreg.addActor(authPanel)
        gautreg.addActor(titleAuth)

        gautreg.addActor(loginLabel)
        gautreg.addActor(loginFieldBg)
        gautreg.addActor(loginTextField)

        gautreg.addActor(passLabel)
        gautreg.addActor(passFieldBg)
        gautreg.addActor(passwordTextField)
        gautreg.addActor(eyeOn)
        gautreg.addActor(eyeOff)

        // In libGDX, adding an actor to a new parent removes it from its old one, so the later
        // stage.addActor leaves backItem as the stage's last child, drawn above everything else.
        gautreg.addActor(backItem)
        gautreg.addActor(okItem)
        // back чтобы не был в группе
        stage.addActor(backItem)
        backItem.isVisible = false

        // Needs backItem and okItem to exist already, since it positions both. The auth group
        // starts hidden until openAuth.
        buildAuthLayout()
        buildAuthorsScreen()
        gautreg.isVisible = false
    }
    /**
     * Builds a fixed, static panel at (160, 200) on the stage with two name entries and their
     * roles. It starts hidden and is shown only by the authors menu item.
     */
    private fun buildAuthorsScreen() {
        authorsGroup.clearChildren()
        authorsGroup.setPosition(160f, 200f)
        authorsGroup.setSize(960f, 420f)

        // The panel texture is made at the group's exact size, 960x420, so it fills the group
        // without scaling.
        val panel = Image(gen.panelDrawable(960, 420)).apply {
            setPosition(0f, 0f)
        }

        val title = Label("РАЗРАБОТЧИКИ", game.skin).apply {
            setFontScale(1.25f)
            color = Color(0.85f, 0.97f, 0.85f, 0.95f)
            setPosition(40f, 380f)
        }

        val divider = Image(gen.dirtyDividerDrawable(880, 6)).apply {
            setPosition(40f, 350f)
        }

        val lead = Label("Kestrel", game.skin).apply {
            setFontScale(1.1f)
            color = Color(0.72f, 0.88f, 0.72f, 0.95f)
            setPosition(60f, 300f)
        }

        val leadRole = Label(
            "Владелец • Разработка • Архитектура • Управление",
            game.skin
        ).apply {
            color = Color(0.65f, 0.75f, 0.65f, 0.85f)
            setPosition(60f, 270f)
        }

        val artist = Label("Marlow", game.skin).apply {
            setFontScale(1.1f)
            color = Color(0.72f, 0.88f, 0.72f, 0.95f)
            setPosition(60f, 220f)
        }

        val artistRole = Label(
            "Художник • UI • Визуальный стиль",
            game.skin
        ).apply {
            color = Color(0.65f, 0.75f, 0.65f, 0.85f)
            setPosition(60f, 190f)
        }

        authorsGroup.addActor(panel)
        authorsGroup.addActor(title)
        authorsGroup.addActor(divider)
        authorsGroup.addActor(lead)
        authorsGroup.addActor(leadRole)
        authorsGroup.addActor(artist)
        authorsGroup.addActor(artistRole)

        authorsGroup.isVisible = false
    }
    // -------- SWITCHERS --------


    internal fun openAuth() {
        // The status line is hidden too, so any earlier message is cleared when the form reopens.
        menu.isVisible = false
        authorsGroup.isVisible = false
        socialGroup.isVisible = false
        gautreg.isVisible = true
        zapros.isVisible = false
        gameTitle.isVisible = false
        menuDivider.isVisible = false
        backItem.isVisible = true

        // Login mode restores the last saved or last typed credentials. Registration mode always
        // starts with empty fields.
        if (autreg) {
            titleAuth.setText("ВХОД")
            loginTextField.setText(login)
            passwordTextField.setText(password)
        } else {
            titleAuth.setText("РЕГИСТРАЦИЯ")
            loginTextField.setText("")
            passwordTextField.setText("")
        }
    }
    /**
     * Returns from the form to the main menu. Unlike closeAll, it leaves pending request state,
     * the title and the back button untouched.
     */
    private fun closeAuth() {
        gautreg.isVisible = false
        zapros.isVisible = false
        menu.isVisible = true
        socialGroup.isVisible = true
    }
    /** Ends every pending login and hero-data wait, so no later reply, retry or timeout acts on it. */
    private fun clearPendingRequests() {
        heroDataRequestedAt = 0L
        authRequestedAt = 0L
        authInFlight = false
        heroInFlight = false
    }
    /**
     * Full reset to the main page: pending waits are ended first, so no reply can reopen the form
     * after the user has gone back.
     */
    internal fun closeAll() {
        clearPendingRequests()
        zapros.isVisible = false
        gautreg.isVisible = false
        authorsGroup.isVisible = false
        socialGroup.isVisible = true
        menu.isVisible = true
        gameTitle.isVisible = true
        menuDivider.isVisible = true
        backItem.isVisible = false
    }

    /**
     * Each frame, incoming traffic is handled first, so replies processed here can update the UI
     * before the timeout checks and the stage draw.
     */
    override fun render(delta: Float) {
        // Reply callbacks given to game.connection.request appear to be driven from this pump, on
        // the render thread.
        game.connection.pumpIncoming(200)
        // The message is read and cleared in one step, so a kick or ban notice opens the login
        // form only once.
        game.pendingKickBanMessage?.let { msg ->
            game.pendingKickBanMessage = null
            autreg = true
            // openAuth() hides the message label, so it goes first
            openAuth()
            setMessage(msg)
        }

        // One timestamp is used for both waits in this frame.
        val now = System.currentTimeMillis()
        // Example: with a login sent at t = 0 and no answer, resends follow at about 2500, 5000
        // and so on. Once more than 20000 ms have passed, the wait ends with the not-responding
        // message and the form shown. A registration wait never sets authInFlight, so only the
        // timeout applies to it.
        if (authRequestedAt != 0L) {
            val waited = now - authRequestedAt
            if (waited > AUTH_TIMEOUT_MS) {
                authRequestedAt = 0L
                authInFlight = false
                setMessage("Сервер не отвечает. Попробуйте ещё раз.")
                gautreg.isVisible = true
                menu.isVisible = false
            } else if (authInFlight && now - lastAuthRetryAt >= RETRY_INTERVAL_MS) {
                sendLoginRequest()
            }
        }
        // The same resend and timeout scheme applies to hero data. Its timer only starts after a
        // successful login.
        if (heroDataRequestedAt != 0L) {
            val waited = now - heroDataRequestedAt
            if (waited > HERO_TIMEOUT_MS) {
                heroDataRequestedAt = 0L
                heroInFlight = false
                setMessage("Сервер не отвечает. Попробуйте ещё раз.")
                gautreg.isVisible = true
                menu.isVisible = false
            } else if (heroInFlight && now - lastHeroRetryAt >= RETRY_INTERVAL_MS) {
                sendHeroDataRequest()
            }
        }
        // Actions such as fades and slides advance here. The input fix runs after act, before
        // drawing.
        stage.act(delta)
        MobileTextInputFix.afterStageAct(stage)
        stage.draw()
    }

    /**
     * The label is given a fixed 780x120 box and re-laid out, so long messages wrap instead of
     * running off screen.
     */
    internal fun setMessage(msg: String) {
        zapros.setText(msg)
        zapros.setSize(MENU_W + 220f, 120f)
        zapros.invalidateHierarchy()
        zapros.setPosition(MENU_X, 640f)
        zapros.isVisible = true
    }

    /**
     * The form is hidden and a wait message shown up front. The validation branches below reopen
     * the form if a check fails.
     */
    fun ok() {
        clearPendingRequests()
        gautreg.isVisible = false
        setMessage("Ждите, идет авторизация...")
        menu.isVisible = false

        // The typed values become the screen's login and password, which the send methods and the
        // retries use.
        login = loginTextField.text
        password = passwordTextField.text

        // Only lengths 3 to 13 pass. For example, "ab" (2 characters) is rejected here and no
        // request is sent.
        if (login.length < 3 || login.length > 13) {
            setMessage("Слишком короткий или длинный логин")
            gautreg.isVisible = true
            menu.isVisible = false
            return
        }
        if (password.length < 3 || password.length > 13) {
            setMessage("Слишком короткий или длинный пароль")
            gautreg.isVisible = true
            menu.isVisible = false
            return
        }

        // Starting the timer before either branch means both login and registration are covered by
        // the 20 s timeout.
        authRequestedAt = System.currentTimeMillis()
        if (autreg) {
            sendLoginRequest()
        } else {
            game.connection.request(RegistrationRequestBin(login, password)) { response ->
                if (response !is RegistrationResponseBin) return@request
                // A zero timestamp means the wait already timed out or was cleared by ok, closeAll
                // or a new attempt, so the reply is ignored.
                if (authRequestedAt == 0L) return@request
                authRequestedAt = 0L
                // Every outcome except success brings the form back so the user can edit and
                // retry.
                if (response != RegistrationResponseBin.SUCCESS) gautreg.isVisible = true
                when (response) {
                    RegistrationResponseBin.SUCCESS -> {
                        setMessage("Успешно, вход в игру...")
                        // After a successful registration, a fresh 20 s login wait starts with the
                        // same credentials.
                        authRequestedAt = System.currentTimeMillis()
                        sendLoginRequest()
                    }
                    RegistrationResponseBin.USER_ALREADY_REGISTERED ->
                        setMessage("Такой логин уже зарегистрирован")
                    RegistrationResponseBin.SHORT_LOGIN ->
                        setMessage("Слишком короткий или длинный логин")
                    RegistrationResponseBin.SHORT_PASSWORD ->
                        setMessage("Слишком короткий или длинный пароль")
                    RegistrationResponseBin.LOGIN_BAD_SYMBOLS ->
                        setMessage("Логин содержит запрещенные символы")
                    RegistrationResponseBin.PASSWORD_BAD_SYMBOLS ->
                        setMessage("Пароль содержит запрещенные символы")
                    else -> {}
                }
            }
        }
    }

    /**
     * Called both for the first send and for each resend from render. Each call marks the login as
     * in flight and restamps the retry clock.
     */
    private fun sendLoginRequest() {
        authInFlight = true
        lastAuthRetryAt = System.currentTimeMillis()
        // A ban reply is checked before the in-flight test, so it is passed on through
        // game.contextCall even if the wait has already ended.
        game.connection.request(LoginRequestBin(login, password)) { response ->
            if (response is LoginBannedResponseBin) {
                game.contextCall(LoginBannedAction(this, response))
                return@request
            }
            if (response !is LoginResponseBin) return@request
            // Only the first login reply of a wait is used. Replies to resends, or arriving after
            // a timeout or reset, are dropped here.
            if (!authInFlight) return@request
            authInFlight = false
            authRequestedAt = 0L
            // Each failure shows its message and reopens the form with the menu hidden. Response
            // values not listed are ignored.
            when (response) {
                LoginResponseBin.USER_NOT_FOUND -> {
                    setMessage("Неверный логин или пароль")
                    gautreg.isVisible = true
                    menu.isVisible = false
                }
                LoginResponseBin.USER_ALREADY_AUTHORIZED -> {
                    setMessage("Такой пользователь уже авторизован")
                    gautreg.isVisible = true
                    menu.isVisible = false
                }
                LoginResponseBin.SHORT_PASSWORD -> {
                    setMessage("Слишком короткий или длинный пароль")
                    gautreg.isVisible = true
                    menu.isVisible = false
                }
                LoginResponseBin.SHORT_LOGIN -> {
                    setMessage("Слишком короткий или длинный логин")
                    gautreg.isVisible = true
                    menu.isVisible = false
                }
                LoginResponseBin.PASSWORD_BAD_SYMBOLS -> {
                    setMessage("Пароль содержит запрещенные символы")
                    gautreg.isVisible = true
                    menu.isVisible = false
                }
                LoginResponseBin.LOGIN_BAD_SYMBOLS -> {
                    setMessage("Логин содержит запрещенные символы")
                    gautreg.isVisible = true
                    menu.isVisible = false
                }
                // The hero-data timer starts before the request goes out. The UI hiding and the
                // credential action go through game.contextCall.
                LoginResponseBin.SUCCESS -> {
                    setMessage("Получение игровых данных...")
                    heroDataRequestedAt = System.currentTimeMillis()
                    game.contextCall {
                        gautreg.isVisible = false
                        menu.isVisible = false
                        SaveCredentialsAction(this)()
                    }
                    sendHeroDataRequest()
                }
                else -> {}
            }
        }
    }

    /**
     * Like sendLoginRequest, this serves both the first send and the resends from render.
     */
    private fun sendHeroDataRequest() {
        heroInFlight = true
        lastHeroRetryAt = System.currentTimeMillis()
        game.connection.request(GetHeroDataRequestBin()) { responseHero ->
            if (responseHero !is GetHeroDataResponseBin) return@request
            // The first hero reply ends every wait, auth included, before the game is started
            // through game.contextCall.
            if (!heroInFlight) return@request
            heroInFlight = false
            heroDataRequestedAt = 0L
            authRequestedAt = 0L
            game.contextCall { game.startGame(responseHero) }
        }
    }

    /**
     * Recomputes the viewport for the new window size and recenters the camera on the 1280x720
     * world.
     */
    override fun resize(width: Int, height: Int) {
        stage.viewport.update(width, height, true)
    }

    override fun pause() {}
    override fun resume() {}
    /**
     * Clears input only if it still points at this stage, so a processor already set by the next
     * screen stays in place.
     */
    override fun hide() {
        if (Gdx.input.inputProcessor == stage) Gdx.input.inputProcessor = null
    }
    /**
     * Frees the stage, the background file texture and every texture UiGen created. The MenuItem
     * textures come from UiGen too.
     */
    override fun dispose() {
        stage.dispose()
        bgTexture.dispose()
        gen.disposeAll()
    }

    // ---------------- MenuItem ----------------
    inner class MenuItem(
        text: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        internal val onClick: () -> Unit
    ) : Group() {

        /**
         * Clickable menu row that shows a torn ribbon highlight on hover and runs onClick when
         * clicked. The white 1x1 drawable is tinted by each Image's color.
         */
        private val base = gen.solidDrawable()
        /**
         * A faint black wash under the ribbon, visible only while the row is hovered.
         */
        internal val idleBg = Image(base).apply {
            setSize(width, height)
            color = Color(0f, 0f, 0f, 0.10f)
            isVisible = false
            touchable = Touchable.disabled
        }

        /**
         * The ribbon covers 80% by 78% of the row. For a 560x78 item that is a 448x60 texture,
         * shown at 448x60.84.
         */
        private val ribbonW = (width * 0.80f).toInt()
        private val ribbonH = (height * 0.78f).toInt()

// ТЕНЬ ЛЕНТЫ (сдвинута вниз)
        internal val selShadow = Image(gen.selectorShadowDrawable(ribbonW, ribbonH)).apply {
            setSize(width * 0.80f, height * 0.78f)
            // The shadow sits 4 px right of the ribbon and 3 px lower, so it peeks out below and
            // to the right.
            setPosition(10f, (height - this.height) / 2f - 3f) // Y сдвиг вниз
            isVisible = false
            touchable = Touchable.disabled
        }

// ОСНОВНАЯ ЛЕНТА (сдвинута левее)
        internal val sel = Image(gen.selectorDrawable(ribbonW, ribbonH)).apply {
            setSize(width * 0.80f, height * 0.78f)
            // Vertically centered in the row and inset 6 px from the left edge.
            setPosition(6f, (height - this.height) / 2f) // X сдвиг левее
            isVisible = false
            touchable = Touchable.disabled
        }

        /**
         * The label keeps a fixed 22/18 offset unless centerText repositions it.
         */
        internal val label = Label(text, game.skin).apply {
            setPosition(22f, 18f)
            color = Color(0.72f, 0.88f, 0.72f, 0.95f)
            setFontScale(1.08f)
        }

        /**
         * Decides which resting color exit() restores: reddish for danger rows, green for the
         * rest.
         */
        internal var danger = false

        /**
         * Children are added back to front: wash, shadow, ribbon, then label on top.
         */
        init {
            setPosition(x, y)
            setSize(width, height)

            addActor(idleBg)
            addActor(selShadow)  // сначала тень
            addActor(sel)        // потом рваная лента
            addActor(label)
            // подсветка лентой при наведении, действие по клику
            addListener(object : ClickListener() {
                // On hover the label turns near-black so it reads against the light ribbon.
                override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
                    super.enter(event, x, y, pointer, fromActor)
                    idleBg.isVisible = true
                    selShadow.isVisible = true
                    sel.isVisible = true
                    label.color = Color(0.08f, 0.1f, 0.08f, 0.95f)
                }

                // Restores the resting state; the color depends on danger, so a danger row such as
                // the exit item stays red after hover.
                override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
                    super.exit(event, x, y, pointer, toActor)
                    idleBg.isVisible = false
                    selShadow.isVisible = false
                    sel.isVisible = false
                    label.color = if (danger) Color(0.92f, 0.65f, 0.6f, 0.95f) else Color(0.72f, 0.88f, 0.72f, 0.95f)
                }

                // The row's action runs before the default click handling.
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    onClick()
                    super.clicked(event, x, y)
                }
            })
        }

        /**
         * Packs the label to its text size, centers it in the row, then nudges it left by 5% of
         * its own width.
         */
        fun centerText() {
            label.pack()
            label.setPosition((width - label.width)/2f - label.width * 0.05f, (height - label.height) / 2f)
        }

        /**
         * Sets the red text color right away; the danger flag keeps it red after hover ends.
         */
        fun setDanger() {
            danger = true
            label.color = Color(0.92f, 0.65f, 0.6f, 0.95f)
        }
        /**
         * Drops the font scale from 1.08 to 1.0 and resets the label to its default offset.
         */
        fun setCompact() {
            label.setFontScale(1.0f)
            label.setPosition(22f, 18f)
        }
    }


    // ---------------- Generator ----------------
    private class UiGen {
        /**
         * Paints textures procedurally on Pixmaps and records each Texture here, so one disposeAll
         * call frees them all.
         */
        private val createdTextures = ArrayList<Texture>()

        /**
         * The list is cleared afterwards, so a second call does nothing.
         */
        fun disposeAll() {
            createdTextures.forEach { it.dispose() }
            createdTextures.clear()
        }

        /**
         * 1x1 white texture meant to be tinted by the Image's color: the fade overlay and hover
         * wash both use it.
         */
        fun solidDrawable(): Drawable {
            val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
            pm.setColor(1f, 1f, 1f, 1f)
            pm.fill()
            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }

        /**
         * Builds a panel background: a dark vertical gradient, random grain, a dark frame, a green
         * inner outline and a thin light sheen near the top.
         */
        fun panelDrawable(w: Int, h: Int): Drawable {
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)

            // faded green-black base + vertical gradient
            for (y in 0 until h) {
                // In a Pixmap, row 0 is the top, so brightness factor k runs from 1.0 at the top
                // row to 0.65 at the bottom.
                val t = y / (h - 1f)
                val k = 1f - t * 0.35f
                pm.setColor(0.05f * k, 0.07f * k, 0.05f * k, 0.88f)
                pm.drawLine(0, y, w - 1, y)
            }

            // grain
            val grains = (w * h) / 12
            // One grain pixel for every 12 pixels of area, about 26,600 for the 760x420 auth
            // panel. Positions may repeat.
            for (i in 0 until grains) {
                val x = MathUtils.random(0, w - 1)
                val y = MathUtils.random(0, h - 1)
                val a = MathUtils.random() * 0.06f
                val g = 0.10f + MathUtils.random() * 0.12f
                pm.drawPixel(x, y, Color.rgba8888(g, g, g, a))
            }

            // vignette borders (не во весь экран)
            val b = MathUtils.clamp((Math.min(w, h) * 0.06f).toInt(), 10, 16)
            // Frame width is 6% of the shorter side, clamped to 10..16. For a 420 px high panel,
            // 25 is clamped to 16.
            pm.setColor(0f, 0f, 0f, 0.55f)
            fillBorder(pm, w, h, b)

            // inner highlight
            pm.setColor(0.20f, 0.42f, 0.18f, 0.90f)
            // A 2 px green outline traced just inside the dark frame.
            drawRect(pm, b, b, w - b * 2, h - b * 2, 2)
            pm.setColor(1f, 1f, 1f, 0.05f)
            // A 3 px light strip inset 10 px from the frame and 18 px below the top, spanning the
            // inner width.
            pm.fillRectangle(b + 10, h - b - 18, w - (b + 10) * 2, 3)

            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }

        /**
         * Input field background: a gradient from 0.90 to 0.70 brightness, denser grain than the
         * panel (one pixel per 10 of area) and a double outline.
         */
        fun fieldDrawable(w: Int, h: Int): Drawable {
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f,0f,0f,0f); pm.fill()

            // darker green-black field
            for (y in 0 until h) {
                val t = y / (h - 1f)
                val k = 0.90f - t * 0.20f
                pm.setColor(0.04f * k, 0.05f * k, 0.04f * k, 0.92f)
                pm.drawLine(0, y, w - 1, y)
            }
            val grains = (w * h) / 10
            for (i in 0 until grains) {
                val x = MathUtils.random(0, w - 1)
                val y = MathUtils.random(0, h - 1)
                val a = MathUtils.random() * 0.07f
                val g = 0.08f + MathUtils.random() * 0.10f
                pm.drawPixel(x, y, Color.rgba8888(g, g, g, a))
            }
            // A 2 px dark outer border, then a 1 px green line just inside it.
            pm.setColor(0f, 0f, 0f, 0.70f)
            drawRect(pm, 0, 0, w, h, 2)
            pm.setColor(0.22f, 0.45f, 0.20f, 0.55f)
            drawRect(pm, 2, 2, w - 4, h - 4, 1)

            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }

        // ЛЕНТА ВЫДЕЛЕНИЯ (рваные края, зерно, мягкая тень снизу)
        fun selectorDrawable(w: Int, h: Int): Drawable {
            // Builds the hover ribbon: a light grainy band with ragged ends, dark scratches, grime
            // specks, ink blots at both ends and a soft darker strip in the lower part.
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f, 0f, 0f, 0f)
            pm.fill()

            // The band is inset 14% from top and bottom, at least 4 px. For h = 60: topY = 8, botY
            // = 51, innerH = 44.
            val padY = (h * 0.14f).toInt().coerceAtLeast(4)
            val topY = padY
            val botY = h - 1 - padY
            val innerH = (botY - topY + 1).coerceAtLeast(1)

            // Length of each ragged end: 105% of the height, clamped to 48..120. For h = 60 this
            // gives 63 px at each end.
            val endW = (h * 1.05f).toInt().coerceIn(48, 120)

            // тело ленты — матовый градиент
            val baseR = 0.92f
            val baseG = 0.92f
            val baseB = 0.90f

            // Every band pixel is drawn: brightness falls by up to 8% toward the bottom, with ±1%
            // random grain, at 0.94 alpha.
            for (x in 0 until w) {
                for (y in topY..botY) {
                    val vt = (y - topY) / innerH.toFloat()
                    // чуть темнее к нижней границе
                    val k = 1f - vt * 0.08f
                    // лёгкое крапление
                    val grain = (MathUtils.random() - 0.5f) * 0.02f
                    val r = (baseR * k + grain).coerceIn(0f, 1f)
                    val g = (baseG * k + grain).coerceIn(0f, 1f)
                    val b = (baseB * k + grain).coerceIn(0f, 1f)
                    pm.drawPixel(x, y, Color.rgba8888(r, g, b, 0.94f))
                }
            }

            // рваные края + вырезки
            for (x in 0 until Math.min(endW, w)) {
                // The edge depth shrinks from maxCut at the tip to 0, while a step term grows
                // toward the inner end, plus ±2 noise. For h = 60, maxCut = 13, so x = 0 gives
                // about 11..15 and x = 62 gives about 5..9.
                val cut = run {
                    val t = (x / endW.toFloat()).coerceIn(0f, 1f)
                    val maxCut = (h * 0.22f).toInt().coerceIn(10, 26)
                    val base = ((1f - t) * maxCut).toInt()
                    val steps = (t * 8f).toInt()
                    val n = MathUtils.random(-2, 2)
                    base + steps + n
                }
                // Clamps keep the rows above and below the cut inside the band even when cut
                // exceeds its height.
                val ySafeTop = (topY + cut).coerceAtMost(botY)
                val ySafeBot = (botY - cut).coerceAtLeast(topY)

                for (y in topY until ySafeTop) pm.drawPixel(x, y, 0)
                for (y in ySafeBot + 1..botY) pm.drawPixel(x, y, 0)

                // Up to three dark scratch pixels per column, placed at random between the cut
                // rows.
                val m = MathUtils.random(0, 3)
                for (i in 0 until m) {
                    val yy = MathUtils.random(ySafeTop, ySafeBot)
                    pm.drawPixel(x, yy, Color.rgba8888(0f, 0f, 0f, 0.22f))
                }
            }
            // The same cut pattern mirrored from the right edge inward, with dx counting from the
            // last column.
            for (dx in 0 until Math.min(endW, w)) {
                val x = w - 1 - dx
                val cut = run {
                    val t = (dx / endW.toFloat()).coerceIn(0f, 1f)
                    val maxCut = (h * 0.22f).toInt().coerceIn(10, 26)
                    val base = ((1f - t) * maxCut).toInt()
                    val steps = (t * 8f).toInt()
                    val n = MathUtils.random(-2, 2)
                    base + steps + n
                }
                val ySafeTop = (topY + cut).coerceAtMost(botY)
                val ySafeBot = (botY - cut).coerceAtLeast(topY)

                for (y in topY until ySafeTop) pm.drawPixel(x, y, 0)
                for (y in ySafeBot + 1..botY) pm.drawPixel(x, y, 0)

                val m = MathUtils.random(0, 3)
                for (i in 0 until m) {
                    val yy = MathUtils.random(ySafeTop, ySafeBot)
                    pm.drawPixel(x, yy, Color.rgba8888(0f, 0f, 0f, 0.22f))
                }
            }

            // дополнительный "грязный" слой — неоднородная грязь
            val grime = (w * h) / 7
            // One attempt per 7 pixels of area, with y limited to the band rows.
            repeat(grime) {
                val x = MathUtils.random(0, w - 1)
                val y = MathUtils.random(topY, botY)
                val c = pm.getPixel(x, y)
                // The low byte of an RGBA8888 value is alpha, so specks are only drawn where the
                // ribbon already has some opacity.
                if ((c and 0xFF) != 0) {
                    val n = 0.55f + MathUtils.random() * 0.30f
                    val a = 0.03f + MathUtils.random() * 0.12f
                    pm.drawPixel(x, y, Color.rgba8888(n, n, n, a))
                }
            }

            // чернила/разводы на оба конца
            fun ink(atLeft: Boolean) {
                // центр позаимствован с края с разбросом
                val cx = if (atLeft) MathUtils.random(0, endW - 1) else MathUtils.random(w - endW, w - 1)
                // Each call scatters 6 to 10 round blobs (radius 6..16, alpha 0.10..0.30) within
                // ±18 by ±14 of a random point in one end zone.
                val cy = MathUtils.random(topY, botY)
                val blobs = MathUtils.random(6, 10)
                for (b in 0 until blobs) {
                    val ox = cx + MathUtils.random(-18, 18)
                    val oy = cy + MathUtils.random(-14, 14)
                    val r = MathUtils.random(6, 16)
                    val a = 0.10f + MathUtils.random() * 0.20f
                    for (y in -r..r) {
                        val yy = oy + y
                        // Blob pixels are limited to the band rows and the texture width, and
                        // painted only over pixels that already have alpha.
                        if (yy < topY || yy > botY) continue
                        for (x in -r..r) {
                            val xx = ox + x
                            if (xx < 0 || xx >= w) continue
                            if (x*x + y*y <= r*r) {
                                val cur = pm.getPixel(xx, yy)
                                if ((cur and 0xFF) != 0) {
                                    pm.drawPixel(xx, yy, Color.rgba8888(0f, 0f, 0f, a))
                                }
                            }
                        }
                    }
                }
            }
            // One ink cluster for each end of the ribbon.
            ink(true)
            ink(false)

            // мягкая тень под лентой
            val shadowY0 = (topY + innerH * 0.70f).toInt().coerceIn(topY, botY)
            // Six rows from 70% down the band are darkened, fading out. For h = 60, rows 38..43
            // get alpha from 0.10 down to about 0.017.
            for (x in 0 until w) {
                for (y in shadowY0..Math.min(botY, shadowY0 + 5)) {
                    val c = pm.getPixel(x, y)
                    if ((c and 0xFF) != 0) {
                        val k = (y - shadowY0) / 6f
                        val a = 0.10f * (1f - k)
                        pm.drawPixel(x, y, Color.rgba8888(0f, 0f, 0f, a))
                    }
                }
            }

            // The Texture is built from the finished Pixmap and registered, then the Pixmap is
            // disposed.
            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }

        // ТЕНЬ ПОД ЛЕНТОЙ (без зерна)
        fun selectorShadowDrawable(w: Int, h: Int): Drawable {
            // Uses the same band and end geometry as selectorDrawable, but only as a plain black
            // alpha gradient with ragged ends, and no grain.
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f, 0f, 0f, 0f)
            pm.fill()

            val padY = (h * 0.14f).toInt().coerceAtLeast(4)
            val topY = padY
            val botY = h - 1 - padY
            val innerH = (botY - topY + 1).coerceAtLeast(1)
            val endW = (h * 1.05f).toInt().coerceIn(48, 120)

            // мягкий градиент тени с прозрачностью
            for (x in 0 until w) {
                for (y in topY..botY) {
                    val vt = (y - topY) / innerH.toFloat()
                    // Alpha runs from 0.22 at the top of the band to about 0.14 at its bottom.
                    val a = (0.22f - vt * 0.08f).coerceIn(0f, 1f)
                    pm.drawPixel(x, y, Color.rgba8888(0f, 0f, 0f, a))
                }
            }

            // рваные края
            for (x in 0 until Math.min(endW, w)) {
                // A slightly shallower cut than the ribbon's (max 20% of height, clamped to
                // 10..24), so the two shapes do not line up exactly.
                val cut = run {
                    val t = (x / endW.toFloat()).coerceIn(0f, 1f)
                    val maxCut = (h * 0.20f).toInt().coerceIn(10, 24)
                    val base = ((1f - t) * maxCut).toInt()
                    val steps = (t * 7f).toInt()
                    val n = MathUtils.random(-2, 2)
                    base + steps + n
                }
                val ySafeTop = (topY + cut).coerceAtMost(botY)
                val ySafeBot = (botY - cut).coerceAtLeast(topY)
                for (y in topY until ySafeTop) pm.drawPixel(x, y, 0)
                for (y in ySafeBot + 1..botY) pm.drawPixel(x, y, 0)
            }
            for (dx in 0 until Math.min(endW, w)) {
                val x = w - 1 - dx
                val cut = run {
                    val t = (dx / endW.toFloat()).coerceIn(0f, 1f)
                    val maxCut = (h * 0.20f).toInt().coerceIn(10, 24)
                    val base = ((1f - t) * maxCut).toInt()
                    val steps = (t * 7f).toInt()
                    val n = MathUtils.random(-2, 2)
                    base + steps + n
                }
                val ySafeTop = (topY + cut).coerceAtMost(botY)
                val ySafeBot = (botY - cut).coerceAtLeast(topY)
                for (y in topY until ySafeTop) pm.drawPixel(x, y, 0)
                for (y in ySafeBot + 1..botY) pm.drawPixel(x, y, 0)
            }

            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }

        /**
         * Builds a square button face with a green eye. The "off" variant is dimmer and crossed by
         * a red diagonal stroke.
         */
        fun eyeDrawable(on: Boolean, w: Int, h: Int): Drawable {
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f,0f,0f,0f); pm.fill()

            pm.setColor(0.05f,0.06f,0.05f,0.92f); pm.fillRectangle(0,0,w,h)
            pm.setColor(0f,0f,0f,0.70f); drawRect(pm,0,0,w,h,2)
            pm.setColor(0.22f,0.45f,0.20f,0.55f); drawRect(pm,2,2,w-4,h-4,1)

            val cx = w / 2
            val cy = h / 2
            // For the 54x54 eye: rx = 17 and ry = 11, with floors of 7 and 5 for tiny sizes.
            val rx = (w * 0.32f).toInt().coerceAtLeast(7)
            val ry = (h * 0.22f).toInt().coerceAtLeast(5)

            // The open eye is near opaque, while the off eye is faint with a barely visible pupil.
            val eyeA = if (on) 0.90f else 0.40f
            val pupilA = if (on) 0.98f else 0.18f

            val eyeGreen = Color.rgba8888(0.55f, 1.00f, 0.45f, eyeA)
            val pupilGreen = Color.rgba8888(0.55f, 1.00f, 0.45f, pupilA)

            // A pixel is inside the ellipse when (x/rx)^2 + (y/ry)^2 ≤ 1. The bounds test keeps
            // the 1 px outline intact.
            for (y in -ry..ry) for (x in -rx..rx) {
                val nx = x.toFloat() / rx
                val ny = y.toFloat() / ry
                if (nx*nx + ny*ny <= 1f) {
                    val px = cx + x
                    val py = cy + y
                    if (px in 1 until w-1 && py in 1 until h-1) pm.drawPixel(px, py, eyeGreen)
                }
            }

            // Pupil radius is 11% of the smaller side, at least 2 px; for 54 it is 5.
            val pr = (Math.min(w, h) * 0.11f).toInt().coerceAtLeast(2)
            for (y in -pr..pr) for (x in -pr..pr) {
                if (x*x + y*y <= pr*pr) {
                    val px = cx + x
                    val py = cy + y
                    if (px in 1 until w-1 && py in 1 until h-1) pm.drawPixel(px, py, pupilGreen)
                }
            }

            // A 2 px thick line from (6, 6) going down and right. For 54x54, i runs 0..41 and y =
            // 6 + i, an exact 45° slash.
            if (!on) {
                val red = Color.rgba8888(1f, 0.45f, 0.35f, 0.70f)
                for (i in 0 until w - 12) {
                    val x = 6 + i
                    val y = 6 + (i * (h - 12)) / (w - 12)
                    if (x in 0 until w && y in 0 until h) pm.drawPixel(x, y, red)
                    if (x in 0 until w && (y+1) in 0 until h) pm.drawPixel(x, y+1, red)
                }
            }

            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }

        /**
         * Alpha rises with the normalized distance from the center, measured to the nearer edge,
         * so the darkening follows a rectangle rather than a circle.
         */
        fun vignetteRegion(w: Int, h: Int, strength: Float): TextureRegion {
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f,0f,0f,0f); pm.fill()
            val cx = w / 2f
            val cy = h / 2f
            val rx = w / 2f
            val ry = h / 2f
            for (y in 0 until h) for (x in 0 until w) {
                val dx = (x - cx) / rx
                val dy = (y - cy) / ry
                // Chebyshev distance: 0 at the center and 1 on every edge.
                val d = Math.max(Math.abs(dx), Math.abs(dy))
                // Zero up to d = 0.52, then a linear ramp to full strength at the edge. For
                // example, d = 0.76 gives 0.5 * 0.62 = 0.31 alpha.
                val a = ((d - 0.52f) / 0.48f).coerceIn(0f, 1f) * strength
                if (a > 0f) pm.drawPixel(x, y, Color.rgba8888(0f,0f,0f,a))
            }
            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegion(t)
        }

        /**
         * One line drawn every step rows, starting at row 0. For h = 720 and step = 3 that is 240
         * lines.
         */
        fun scanlinesRegion(w: Int, h: Int, alpha: Float, step: Int): TextureRegion {
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f,0f,0f,0f); pm.fill()
            pm.setColor(0f,0f,0f,alpha)
            var y = 0
            while (y < h) {
                pm.drawLine(0, y, w-1, y)
                y += step
            }
            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegion(t)
        }

        /**
         * Fills four b-wide strips along the top, bottom, left and right. The corners are painted
         * twice, which is harmless for solid fills.
         */
        private fun fillBorder(pm: Pixmap, w: Int, h: Int, b: Int) {
            pm.fillRectangle(0, h-b, w, b)
            pm.fillRectangle(0, 0, w, b)
            pm.fillRectangle(0, 0, b, h)
            pm.fillRectangle(w-b, 0, b, h)
        }

        /**
         * Outlines the rectangle (x, y, w, h) with a border t px thick, drawn inside its bounds.
         */
        private fun drawRect(pm: Pixmap, x: Int, y: Int, w: Int, h: Int, t: Int) {
            pm.fillRectangle(x, y+h-t, w, t)
            pm.fillRectangle(x, y, w, t)
            pm.fillRectangle(x, y, t, h)
            pm.fillRectangle(x+w-t, y, t, h)
        }

        // "мраморный" грязный разделитель
        fun dirtyDividerDrawable(w: Int, h: Int): Drawable {
            // Builds a one-pixel line across the middle row with random brightness, light specks
            // in the row above and below, and short breaks.
            val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
            pm.setColor(0f, 0f, 0f, 0f)
            pm.fill()

            val y0 = h / 2

            // базовая светлая линия
            for (x in 0 until w) {
                // Each pixel of the base line gets its own alpha between 0.22 and 0.30, which
                // gives the mottled look.
                val a = 0.22f + MathUtils.random() * 0.08f
                pm.drawPixel(x, y0, Color.rgba8888(1f, 1f, 1f, a))
            }

            // следы и пятна
            repeat((w / 3)) {
                // w/3 specks: about 149 for the 448 px menu divider.
                val x = MathUtils.random(0, w - 1)
                val yy = MathUtils.random(y0 - 1, y0 + 1)
                val fade = 0.05f + MathUtils.random() * 0.15f
                pm.drawPixel(x, yy, Color.rgba8888(1f, 1f, 1f, fade))
            }

            // разрывы
            val cuts = (w / 18)
            for (i in 0 until cuts) {
                // Each break covers len + 1 = 2 to 4 pixels, so capping x at w - 4 keeps the last
                // one at most at column w - 1.
                val x = MathUtils.random(0, w - 4)
                val len = MathUtils.random(1, 3)
                for (n in 0..len) {
                    pm.drawPixel(x + n, y0, 0)
                }
            }

            val t = Texture(pm)
            register(t)
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
            pm.dispose()
            return TextureRegionDrawable(TextureRegion(t))
        }
        /**
         * Every generator calls this for its Texture so disposeAll can free it.
         */
        private fun register(t: Texture) { createdTextures.add(t) }
    }
}
