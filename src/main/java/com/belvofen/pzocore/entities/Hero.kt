/*
 * Holds the client-side state of the local player's character and turns UI actions into protocol
 * messages sent over the shared Connection. Actions that need no answer go through
 * connection.send, while actions that need an answer use connection.request with a callback; the
 * mail calls queue their handling onto the libGDX application thread with Gdx.app.postRunnable
 * before touching GameState or the HUD. Equipment changes are applied right away to the nested
 * Inventory, and updateInventory later replaces it as a whole with the server's copy. Movement
 * input only records intent; tick must run every frame to pace MoveRequestBin sends, and stay ends
 * the stream.
 */
package com.belvofen.pzocore.entities

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.utils.Array
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.connection.Connection
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.chat.BesideChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.GlobalChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.OnWriteChatMessageRequestBin
import com.belvofen.pzoprotocol.clans.CreateNewClanRequestBin
import com.belvofen.pzoprotocol.items.ArtifactChargeRequestBin
import com.belvofen.pzoprotocol.items.ArtifactSynthesisRequestBin
import com.belvofen.pzoprotocol.items.BuyItemRequestBin
import com.belvofen.pzoprotocol.items.BuyRepaItemRequestBin
import com.belvofen.pzoprotocol.items.DropItemRequestBin
import com.belvofen.pzoprotocol.items.SellItemRequestBin
import com.belvofen.pzoprotocol.items.SplitItemRequestBin
import com.belvofen.pzoprotocol.items.TakeOffItemRequestBin
import com.belvofen.pzoprotocol.items.UpItemRequestBin
import com.belvofen.pzoprotocol.items.UseItemToHimselfRequestBin
import com.belvofen.pzoprotocol.items.WeaponModifyRequestBin
import com.belvofen.pzoprotocol.items.WearItemRequestBin
import com.belvofen.pzoprotocol.moves.AttackBeginRequestBin
import com.belvofen.pzoprotocol.moves.AttackEndRequestBin
import com.belvofen.pzoprotocol.moves.DropBoltBeginRequestBin
import com.belvofen.pzoprotocol.moves.IdleRequestBin
import com.belvofen.pzoprotocol.moves.MoveRequestBin
import com.belvofen.pzoprotocol.moves.ReloadRequestBin
import com.belvofen.pzoprotocol.moves.ShootAtTargetRequestBin
import com.belvofen.pzoprotocol.moves.SitRequestBin
import com.belvofen.pzoprotocol.postal.ClaimMailRequestBin
import com.belvofen.pzoprotocol.postal.ClaimMailResponseBin
import com.belvofen.pzoprotocol.postal.DeleteMailRequestBin
import com.belvofen.pzoprotocol.postal.DeleteMailResponseBin
import com.belvofen.pzoprotocol.postal.GetMailboxRequestBin
import com.belvofen.pzoprotocol.postal.GetMailboxResponseBin
import com.belvofen.pzoprotocol.postal.MarkMailReadRequestBin
import com.belvofen.pzoprotocol.postal.MarkMailReadResponseBin
import com.belvofen.pzoprotocol.postal.MessageToPlayerRequestBin
import com.belvofen.pzoprotocol.quests.AbandonQuestRequestBin
import com.belvofen.pzoprotocol.quests.EndQuestRequestBin
import com.belvofen.pzoprotocol.quests.StartQuestRequestBin
import com.belvofen.pzoprotocol.rewards.BlessingPickRequestBin
import com.belvofen.pzoprotocol.rewards.DeadDecisionRequestBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimRequestBin
import com.belvofen.pzoprotocol.rewards.RevivePlayerRequestBin
import com.belvofen.pzoprotocol.rewards.TechRepairRequestBin
import com.belvofen.pzoprotocol.skills.LearnSkillRequestBin
import com.belvofen.pzoresources.items.AmmoCatalog
import com.belvofen.pzoresources.items.Impl
import kotlin.math.abs

/**
 * playerId is used to look up the local Player map object in gameState.remoteObjectProcessor; the
 * movement calls quietly do nothing while that lookup fails or returns something that is not a
 * Player.
 */
class Hero(
    val playerId: Int,
    private val connection: Connection,
    val gameState: GameState,
) {

    var quests: HashSet<Int> = hashSetOf()
    var oneTimeQuestsDone: HashSet<Int> = hashSetOf()

    var isAiming = false

    var rawAimDirectionRad: Float? = null

    /** Угол прицеливания игрока (рад). */
    var aimDirectionRad: Float? = null

    var targetMeleeAttackId: Int? = null
    var targetShootId: Int? = null

    var targetDialogMapObject: MapObject? = null
    /**
     * upItem sends a pickup request for this id and does nothing while it is null.
     */
    var targetItemId: Int? = null
    var nearby: MapObject? = null

    var money: Int = 0
    var repaBar: Int = 0
    /** Донат-баланс. */
    var donatMoney: Int = 0
    var stamina: Int = 200

    /** Фон экрана КПК: путь к текстуре (например `menu/pda.png`). */
    var pdaBg: String = "menu/pda.png"

    /** Фон экрана МЗА: путь к текстуре, по умолчанию `mza/mza_bg.png`. */
    var mzaBg: String = "mza/mza_bg.png"

    // --- Premium ---
    /** Unix time in ms до которого активен Premium. */
    var premiumUntilMs: Long = 0L

    /** Удобный флаг для UI. */
    var premiumActive: Boolean = false

    // --- Очки развития (лейвел/скиллы) ---
    var combatExp: Int = 0
    var survivalExp: Int = 0
    var supportExp: Int = 0
    var combatExpSpent: Int = 0
    var survivalExpSpent: Int = 0
    var supportExpSpent: Int = 0
    var level: Int = 1
    var levelRewardsClaimed: HashSet<Int> = hashSetOf()
    var skills: ArrayList<Int> = arrayListOf()
    var weaponRangeBonus: Int = 0

    // --- Счётчики убийств для квестов ---
    var killsKaban: Int = 0
    var killsZombie: Int = 0
    var killsDog: Int = 0
    var killsBandit: Int = 0
    var totalKills: Int = 0
    var barmanDogsKillsStart: Int = 0
    var popKabanKillsStart: Int = 0
    var popDogKillsStart: Int = 0

    /** Стартовые счётчики учебных квестов. */
    var tutorialDogKillsStart: Int = 0
    var tutorialKabanKillsStart: Int = 0

    /** Сырой JSON списка целей. */
    var barBountyJson: String = ""

    /** Radiomiter equipped. */
    var radiomiter: Boolean = false

    /**
     * updateInventory replaces this whole object, so a reference to an older Inventory held
     * elsewhere no longer reflects the hero.
     */
    var inventory: Inventory = Inventory()

    /** Локальный кулдаун болта. */
    var boltCdLeft: Float = 0f
    /**
     * dropBolt resets boltCdLeft to this many seconds and tick counts it down to zero.
     */
    val boltCdTotal: Float = 3f

    /**
     * Seconds gathered since the last MoveRequestBin; set back to zero on every send and on every
     * tick while no movement is wanted.
     */
    private var moveSendAcc: Float = 0f

    // true, пока пользователь удерживает движение.
    private var moveWanted: Boolean = false
    private var moveWantedDir: Float = 0f
    /**
     * NaN means nothing has been sent since the last stay, which puts NaN back.
     */
    private var moveLastSentDir: Float = Float.NaN
    /**
     * Set by sendMoveInput so the next tick sends at once instead of waiting out the period.
     */
    private var moveNeedSendNow: Boolean = false

    // Бег: переключатель с кнопки и зажатый Shift.
    var collisionBlocked: Boolean = false
    private var runToggleActive: Boolean = false
    private var shiftRunHeld: Boolean = false

    // Частота отправки движения на сервер.
    private val MOVE_SEND_HZ = 30f
    /**
     * About 0.0333 s between movement sends.
     */
    private val MOVE_SEND_PERIOD: Float = 1f / MOVE_SEND_HZ
    private val MOVE_DIR_EPS: Float = 0.0012f

    fun draw(spriteBatch: SpriteBatch, delta: Float, drawers: Drawers) {
    }

    fun toggleRunFromUi() {
        // The toggle stays on across moves until stay clears it; Shift is tracked in its own flag,
        // so releasing Shift does not cancel a toggle made from the UI.
        runToggleActive = !runToggleActive
    }

    fun setShiftRunHeld(held: Boolean) {
        shiftRunHeld = held
    }

    val isMoveWanted: Boolean
        get() = moveWanted

    /**
     * Множитель длительности перезарядки от скиллов: 0.82..1.0 — чем больше прокачано, тем быстрее.
     */
    fun reloadDurationMultiplier(): Float {
        // Each listed skill id adds a fixed reduction. With all three, the sum is 0.03 + 0.05 +
        // 0.10 = 0.18, exactly the clamp ceiling, so the result spans 0.82 to 1.0. Example: skills
        // 13 and 47 give 0.13 and a multiplier of 0.87.
        var reduc = 0f
        if (skills.contains(13)) reduc += 0.03f
        if (skills.contains(24)) reduc += 0.05f
        if (skills.contains(47)) reduc += 0.10f
        reduc = reduc.coerceIn(0f, 0.18f)
        return 1f - reduc
    }

    /**
     * Реальная продолжительность перезарядки с учётом скиллов и обреза.
     */
    fun effectiveReloadSec(basePerezaradka: Float): Float {
        // The base is floored at 0.1 s before scaling, so zero or negative input still yields a
        // positive time. Example: a base of 2.0 with all three skills gives 2.0 × 0.82 = 1.64 s,
        // and holding a weapon_obrez stretches that by 1.15 to about 1.886 s.
        var sec = basePerezaradka.coerceAtLeast(0.1f) * reloadDurationMultiplier()
        val g = inventory.gun
        when (g?.template?.typeItem) {
            "weapon_obrez" -> sec *= 1.15f
        }
        return sec
    }

    /** Бег включён кнопкой или зажат Shift. */
    val isRunWanted: Boolean
        get() = runToggleActive || shiftRunHeld

    /**
     * Worn slots are matched by id, while the fast-use list is checked for the item itself rather
     * than its id; an item that sits only in the backpack list yields false.
     */
    fun itemIsWear(
        item: Impl,
    ): Boolean {
        if (inventory.gun?.id == item.id) return true
        if (inventory.gloves?.id == item.id) return true
        if (inventory.boots?.id == item.id) return true
        if (inventory.armor?.id == item.id) return true
        if (inventory.artifact1?.id == item.id) return true
        if (inventory.artifact2?.id == item.id) return true
        if (inventory.artifact3?.id == item.id) return true
        if (inventory.artifact4?.id == item.id) return true
        return inventory.equip.contains(item)
    }

    /**
     * Returns the first stack whose template typeItem matches. It searches the backpack list when
     * wear is false and the fast-use list when wear is true. Worn slots such as gun or armor are
     * never searched, and null means no match.
     */
    fun getItem(typeItem : String, wear : Boolean) : Impl? {
        if(wear.not()) {
            for(i in inventory.items){
                if(i.template.typeItem == typeItem){
                    return i
                }
            }
        } else {
            for(i in inventory.equip){
                if(i.template.typeItem == typeItem){
                    return i
                }
            }
        }
        return null
    }

    /** Патрон под **оружие в руке**; без оружия — `null`. */
    fun ammoItemIdForEquippedGun(): String? =
        inventory.gun?.let { AmmoCatalog.itemIdForGunType(it.template.gunType) }

    /**
     * A stack matches when its typeItem equals the gun's ammo id, with one extra rule: a generic
     * item_ammo stack also counts as 9x19 rounds. Example: a gun mapped to item_ammo_9x19 accepts
     * both item_ammo_9x19 and item_ammo stacks.
     */
    private fun ammoStackMatchesCaliber(item: Impl, gunAmmoId: String): Boolean {
        val tt = item.template.typeItem
        if (tt == gunAmmoId) return true
        return tt == "item_ammo" && gunAmmoId == "item_ammo_9x19"
    }

    /** Есть ли хотя бы 1 патрон нужного калибра под экипированное оружие. */
    fun hasAmmoForEquippedGun(): Boolean {
        // With no gun, or no ammo id for its gunType, there is nothing to look for and the answer
        // is false. Both the backpack and the fast-use lists are searched, and a stack with a
        // count below 1 does not count.
        val need = ammoItemIdForEquippedGun() ?: return false
        for (a in inventory.items) if (ammoStackMatchesCaliber(a, need) && a.count >= 1) return true
        for (a in inventory.equip) if (ammoStackMatchesCaliber(a, need) && a.count >= 1) return true
        return false
    }

    fun totalAmmoCountForEquippedGun(): Int {
        // Sums every matching stack in both lists and returns 0 when no gun is held. Example: 30
        // rounds in the backpack plus 12 in a fast slot give 42.
        val need = ammoItemIdForEquippedGun() ?: return 0
        var s = 0
        for (a in inventory.items) if (ammoStackMatchesCaliber(a, need)) s += a.count
        for (a in inventory.equip) if (ammoStackMatchesCaliber(a, need)) s += a.count
        return s
    }

    /**
     * Применяет новый инвентарь с сервера и сообщает слушателю о новых или пополненных предметах.
     */
    fun updateInventory(inventory: Inventory) {
        // Captured before the swap so GameState can compare the magazine count before and after
        // the update.
        val bulletsWas = this.inventory.gun?.bullets
        val diff = arrayListOf<Impl>()

        // A new stack is reported unless the old backpack already had the same id with at least as
        // many units. Example: with old id 5 × 10, a new id 5 × 12 is reported, a new id 5 × 8 is
        // not, and a new id 7 is always reported. Only the backpack lists are compared.
        for (newImpl in inventory.items) {
            var skip = false
            for (oldImpl in this.inventory.items) {
                if (newImpl.id == oldImpl.id && oldImpl.count >= newImpl.count) {
                    skip = true
                    break
                }
            }

            if (!skip) {
                diff.add(newImpl)
            }
        }

        // Must come after the diff loop, which reads the old this.inventory.
        this.inventory = inventory
        // Снимает зависшую перезарядку, если магазин пополнился.
        gameState.tryUnstickHeroReloadAfterMagazineIncreased(bulletsWas, this.inventory.gun?.bullets)

        // Fires even when diff is empty; with no listener set, the diff is dropped.
        this.onNewItemsListener?.invoke(diff)
    }

    /**
     * Takes stacks with this id out of both the backpack and fast-use lists before telling the
     * server, so the local view changes without waiting for a reply; worn slots are not touched
     * here.
     */
    fun dropItem(idItem: Int){
        for(i in inventory.items){
            if(i.id == idItem){
                inventory.items.removeValue(i, false)
            }
        }

        for(i in inventory.equip){
            if(i.id == idItem){
                inventory.equip.removeValue(i, false)
            }
        }

        connection.send(DropItemRequestBin(idItem))
    }

    /**
     * Worn slots are checked in a fixed order, and the first one with a matching id is cleared and
     * its item moved to the backpack. Failing that, a matching fast-use stack is moved instead.
     * Taking off a radiomiter in either path turns the flag off and stops its sound if it is
     * playing. The request is sent even when the id is found nowhere locally.
     */
    fun takeOffItem(id: Int) {
        var take: Impl? = null
        when {
            inventory.gun?.id == id -> {
                take = inventory.gun
                inventory.gun = null
            }

            inventory.armor?.id == id -> {
                take = inventory.armor
                inventory.armor = null
            }

            inventory.gloves?.id == id -> {
                take = inventory.gloves
                inventory.gloves = null
            }

            inventory.boots?.id == id -> {
                take = inventory.boots
                inventory.boots = null
            }

            inventory.artifact1?.id == id -> {
                take = inventory.artifact1
                inventory.artifact1 = null
            }

            inventory.artifact2?.id == id -> {
                take = inventory.artifact2
                inventory.artifact2 = null
            }

            inventory.artifact3?.id == id -> {
                take = inventory.artifact3
                inventory.artifact3 = null
            }

            inventory.artifact4?.id == id -> {
                take = inventory.artifact4
                inventory.artifact4 = null
            }
        }

        take?.let { inventory.items.add(it) }
        if (take != null) {
            if (take.template.typeItem == "device_radiomiter") {
                radiomiter = false
                if (Sounds.isplayrad) Sounds.stopRadiomiter()
            }
            // Returns here so the fast-use search below is skipped for a worn item and the request
            // is not sent a second time.
            connection.send(TakeOffItemRequestBin(id))
            return
        }

        val fast = inventory.equip.firstOrNull { it.id == id }
        if (fast != null) {
            inventory.equip.removeValue(fast, false)
            inventory.items.add(fast)
            if (fast.template.typeItem == "device_radiomiter") {
                radiomiter = false
                if (Sounds.isplayrad) Sounds.stopRadiomiter()
            }
        }

        connection.send(TakeOffItemRequestBin(id))
    }

    fun useItem(id: Int) {
        connection.send(UseItemToHimselfRequestBin(id))
    }

    fun wearItem(item: Impl) {
        // The request goes out first, and the change is then mirrored locally according to the
        // item's kind.
        connection.send(WearItemRequestBin(item.id))

        // Armor and weapons swap: the previous piece, if any, goes back into the backpack.
        if (item is Impl.Armor) {
            val wearItem = inventory.armor
            inventory.armor = item
            inventory.items.removeValue(item, false)

            if (wearItem != null) {
                inventory.items.add(wearItem)
            }

            return
        }

        if (item is Impl.Weapon) {
            val wearItem = inventory.gun
            inventory.gun = item
            inventory.items.removeValue(item, false)

            if (wearItem != null) {
                inventory.items.add(wearItem)
            }

            return
        }

        // Artifacts fill the first free slot in order. Slots three and four are used only when the
        // hero has skill id 31 or 32 respectively. If no allowed slot is free, nothing changes
        // locally, though the request has already been sent.
        if (item is Impl.Artifact) {
            if (inventory.artifact1 == null) {
                inventory.artifact1 = item
                inventory.items.removeValue(item, false)
            } else if (inventory.artifact2 == null) {
                inventory.artifact2 = item
                inventory.items.removeValue(item, false)
            } else if (skills.contains(31) && inventory.artifact3 == null) {
                inventory.artifact3 = item
                inventory.items.removeValue(item, false)
            } else if (skills.contains(32) && inventory.artifact4 == null) {
                inventory.artifact4 = item
                inventory.items.removeValue(item, false)
            }

            return
        }

        // Any other item moves to the fast-use list only while that list holds fewer entries than
        // fastUseSlots; when it is full, the item stays in the backpack locally.
        if (inventory.equip.size < inventory.fastUseSlots) {
            inventory.items.removeValue(item, false)
            inventory.equip.add(item)
        }
    }


    /*Торговцы*/
    fun sellItem(traderId: Int, id: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(SellItemRequestBin(traderId, id), onResponse)
    }

    /**
     * quantity defaults to 0 and is passed through unchanged.
     */
    fun buyItem(traderId: Int, typeItem: String, quantity: Int = 0, onResponse: (BincoInterface) -> Unit) {
        connection.request(BuyItemRequestBin(traderId, typeItem, quantity), onResponse)
    }

    fun buyRepaItem(traderId: Int, typeItem: String, quantity: Int = 0, onResponse: (BincoInterface) -> Unit) {
        connection.request(BuyRepaItemRequestBin(traderId, typeItem, quantity), onResponse)
    }

    /** Разделение стека на сервере. */
    fun splitItem(itemId: Int, splitCount: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(SplitItemRequestBin(itemId, splitCount), onResponse)
    }

    /** Запрос 5 id (заполнитель 0), см. [ArtifactSynthesisRequestBin]. */
    fun artifactSynthesis(itemIds: List<Int>, onResponse: (BincoInterface) -> Unit) {
        // Non-positive ids are dropped, the rest are packed to the front and padded with 0 up to
        // five fields, and ids past the fifth are ignored. Example: [0, 12, -1, 7] becomes (12, 7,
        // 0, 0, 0).
        val a = itemIds.filter { it > 0 }
        val i1 = a.getOrNull(0) ?: 0
        val i2 = a.getOrNull(1) ?: 0
        val i3 = a.getOrNull(2) ?: 0
        val i4 = a.getOrNull(3) ?: 0
        val i5 = a.getOrNull(4) ?: 0
        connection.request(ArtifactSynthesisRequestBin(i1, i2, i3, i4, i5), onResponse)
    }

    fun weaponWorkbenchModify(preWeaponId: Int, targetTypeItem: String, onResponse: (BincoInterface) -> Unit) {
        connection.request(WeaponModifyRequestBin(preWeaponId, targetTypeItem), onResponse)
    }

    fun artifactCharge(artifactId: Int, mglaItemId: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(ArtifactChargeRequestBin(artifactId, mglaItemId), onResponse)
    }

    fun learnSkill(id: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(LearnSkillRequestBin(id), onResponse)
    }

    fun claimLevelReward(index: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(LevelRewardClaimRequestBin(index), onResponse)
    }

    fun pickBlessing(roundId: Int, slot: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(BlessingPickRequestBin(roundId, slot), onResponse)
    }

    /** Игрок выбрал «Возродиться» после смерти. */
    fun deadRespawnNow(onResponse: (BincoInterface) -> Unit) {
        connection.request(DeadDecisionRequestBin(1), onResponse)
    }

    /** Игрок выбрал «Ждать помощи» после смерти. */
    fun deadWaitHelp(onResponse: (BincoInterface) -> Unit) {
        connection.request(DeadDecisionRequestBin(2), onResponse)
    }

    /** Поднять игрока `targetPlayerId`. */
    fun revivePlayer(targetPlayerId: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(RevivePlayerRequestBin(targetPlayerId), onResponse)
    }

    fun techRepairWeapon(onResponse: (BincoInterface) -> Unit) {
        connection.request(TechRepairRequestBin(1), onResponse)
    }

    fun techRepairArmor(onResponse: (BincoInterface) -> Unit) {
        connection.request(TechRepairRequestBin(2), onResponse)
    }

    fun shootStart() {
        // Sends the begin half of an attack; shootDown sends the matching end message, so callers
        // pair the two.
        connection.send(AttackBeginRequestBin())
    }

    fun shootDown() {
        connection.send(AttackEndRequestBin())
    }

    /** Сообщает серверу id цели и угол прицеливания (рад). */
    fun shootAtTarget(targetHintId: Int, aimDirectionRad: Float) {
        connection.send(ShootAtTargetRequestBin(targetHintId, aimDirectionRad))
    }

    /* Выбросить предмет */
    fun throwItem(items: List<Int>) {
        // Each id goes through dropItem, so each one is removed locally and sent as its own
        // DropItemRequestBin.
        for (itemId in items) {
            dropItem(itemId)
        }
    }

    /* Движение */
    fun tryMove(direction: Float, delta: Float) {
    }

    /**
     * Непрерывное управление: запоминает желаемое направление, отправка идёт в [tick].
     */
    fun sendMoveInput(direction: Float) {
        // Only the intent is stored here; the MoveRequestBin itself goes out on the next tick,
        // which sees moveNeedSendNow.
        moveWanted = true
        moveWantedDir = direction
        moveNeedSendNow = true
        // Local prediction: with no Player object nothing more happens. Otherwise the sprite is
        // turned and set moving only from IDLE or Blocked, and any other state is left as it is.
        val p = gameState.remoteObjectProcessor.getObject(playerId) as? Player ?: return
        if (p.currentState is Player.State.IDLE || p.currentState is Player.State.Blocked) {
            p.direction = direction
            p.setState(if (isRunWanted) {
                Player.State.Run
            } else {
                Player.State.Walk
            })
        }
    }

    fun dropBolt() {
        // The cooldown starts locally at once, before any server answer.
        boltCdLeft = boltCdTotal
        connection.send(DropBoltBeginRequestBin())
    }

    /** Кулдаун болта и отправка движения на сервер с частотой [MOVE_SEND_HZ]. */
    fun tick(delta: Float) {
        // Counts the bolt cooldown down and clamps it at zero so it never goes negative.
        if (boltCdLeft > 0f) {
            boltCdLeft -= delta
            if (boltCdLeft < 0f) boltCdLeft = 0f
        }
        if (moveWanted) {
            moveSendAcc += delta
            // Example at 60 fps with a delta of 0.016: the frame after sendMoveInput sends at
            // once. The accumulator then reaches 0.016 and 0.032, both under 0.0333, and the third
            // frame at 0.048 sends, so steady sends come every third frame.
            val shouldSend = moveNeedSendNow || moveSendAcc >= MOVE_SEND_PERIOD
            if (shouldSend) {
                moveNeedSendNow = false
                moveSendAcc = 0f
                // The flag and accumulator are already reset, so a missing Player object skips
                // this send until a full period passes again.
                val p = gameState.remoteObjectProcessor.getObject(playerId) as? Player ?: return
                val dir = moveWantedDir
                val needDirSend = moveLastSentDir.isNaN() || abs(moveLastSentDir - dir) > MOVE_DIR_EPS
                // Sends the wanted direction together with the client's current position and run
                // flag.
                connection.send(MoveRequestBin(dir, p.x, p.y, isRunWanted))
                moveLastSentDir = dir
            }
        } else {
            // Keeps the accumulator at zero while idle, so the pacing after a new move starts from
            // a clean count.
            moveSendAcc = 0f
        }
    }

    fun stay() {
        // Clears all movement intent, including the run toggle, so the next move walks unless
        // Shift is held; moveLastSentDir goes back to NaN so the next direction counts as new.
        moveWanted = false
        runToggleActive = false
        moveNeedSendNow = false
        moveLastSentDir = Float.NaN
        collisionBlocked = false

        // Without the local Player object, the flags are still cleared but no IdleRequestBin is
        // sent.
        val p = gameState.remoteObjectProcessor.getObject(playerId) as? Player ?: return

        connection.send(IdleRequestBin(p.x, p.y))

        // Only moving or blocked states fall back to IDLE locally; other states are left as they
        // are.
        if (p.currentState is Player.State.Walk || p.currentState is Player.State.Run || p.currentState is Player.State.Blocked) {
            p.setState(Player.State.IDLE)
        }
    }

    fun reload() {
        connection.send(
            ReloadRequestBin()
        )
    }

    fun sit() {
        connection.send(SitRequestBin())
    }



    fun upItem() {
        targetItemId?.let {
            connection.send(
                UpItemRequestBin(it)
            )
        }
    }

    fun beginQuest(questId: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(StartQuestRequestBin(questId), onResponse)
    }

    fun endQuest(questId: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(EndQuestRequestBin(questId), onResponse)
    }

    fun abandonQuest(questId: Int, onResponse: (BincoInterface) -> Unit) {
        connection.request(AbandonQuestRequestBin(questId), onResponse)
    }

    fun sendPrivateMessage(toPlayerName: String, text: String, onResponse: (BincoInterface) -> Unit) {
        // Both the name and the text are trimmed of surrounding whitespace before sending.
        connection.request(MessageToPlayerRequestBin(toPlayerName.trim(), text.trim()), onResponse)
    }

    fun requestMailbox(onResponse: (BincoInterface) -> Unit = {}) {
        // Work is queued onto the libGDX application thread with postRunnable: first the snapshot
        // apply, then onResponse. The snapshot is applied only for a GetMailboxResponseBin, but
        // onResponse receives every response.
        connection.request(GetMailboxRequestBin()) { resp ->
            if (resp is GetMailboxResponseBin) {
                Gdx.app.postRunnable {
                    gameState.applyMailboxSnapshot(resp)
                }
            }
            Gdx.app.postRunnable { onResponse(resp) }
        }
    }

    fun claimMail(mailId: Int, onResponse: (BincoInterface) -> Unit = {}) {
        connection.request(ClaimMailRequestBin(mailId)) { resp ->
            Gdx.app.postRunnable {
                // A response of another type becomes null through as? and falls into else. SUCCESS
                // refreshes hero data and reloads the mailbox, and each failure shows a HUD
                // message, skipped when no HUD is present.
                when (resp as? ClaimMailResponseBin) {
                    ClaimMailResponseBin.SUCCESS -> {
                        gameState.requestHeroDataRefresh()
                        requestMailbox()
                    }
                    ClaimMailResponseBin.NOT_FOUND -> {
                        gameState.hud?.showMessage("Письмо не найдено")
                    }
                    ClaimMailResponseBin.NO_SPACE -> {
                        gameState.hud?.showMessage("Нет места в инвентаре")
                    }
                    ClaimMailResponseBin.ALREADY_CLAIMED -> {
                        gameState.hud?.showMessage("Вложение уже забрано")
                    }
                    ClaimMailResponseBin.NOTHING_TO_CLAIM -> {
                        gameState.hud?.showMessage("Нечего забирать")
                    }
                    else -> {}
                }
                // onResponse runs after the handling above, whatever the result.
                onResponse(resp)
            }
        }
    }

    fun deleteMail(mailId: Int, onResponse: (BincoInterface) -> Unit = {}) {
        connection.request(DeleteMailRequestBin(mailId)) { resp ->
            Gdx.app.postRunnable {
                when (resp as? DeleteMailResponseBin) {
                    // A successful delete reloads the mailbox so the list no longer shows the
                    // letter.
                    DeleteMailResponseBin.SUCCESS -> requestMailbox()
                    DeleteMailResponseBin.NOT_FOUND -> gameState.hud?.showMessage("Письмо не найдено")
                    else -> {}
                }
                onResponse(resp)
            }
        }
    }

    fun markMailRead(mailId: Int, onResponse: (BincoInterface) -> Unit = {}) {
        connection.request(MarkMailReadRequestBin(mailId)) { resp ->
            Gdx.app.postRunnable {
                // Only a success reloads the mailbox; other results just reach the callback.
                if ((resp as? MarkMailReadResponseBin) == MarkMailReadResponseBin.SUCCESS) {
                    requestMailbox()
                }
                onResponse(resp)
            }
        }
    }

    fun writingMessage() {
        // Sends an empty OnWriteChatMessageRequestBin; no reply is awaited.
        connection.send(OnWriteChatMessageRequestBin())
    }

    fun sengBesideMessage(message: String) {
        connection.send(BesideChatMessageRequestBin(message))
    }

    /** Глобальный чат. */
    fun sendGlobalChatMessage(message: String) {
        connection.send(GlobalChatMessageRequestBin(message))
    }

    fun newClan(name: String, onResponse: (BincoInterface) -> Unit) {
        connection.request(CreateNewClanRequestBin(name), onResponse)
    }

    /**
     * Set through the method below or directly; updateInventory calls it with the new or grown
     * stacks.
     */
    var onNewItemsListener: ((List<Impl>) -> Unit)? = null

    fun onNewItemsListener(onNewItemsListener: (List<Impl>) -> Unit) {
        this.onNewItemsListener = onNewItemsListener
    }

    /**
     * Each worn slot holds at most one item. items is the backpack list and equip is the fast-use
     * list, whose growth in wearItem is capped by fastUseSlots.
     */
    class Inventory {
        var gun: Impl.Weapon? = null
        var gloves: Impl.Item? = null
        var boots: Impl.Item? = null
        var armor: Impl.Armor? = null
        var artifact1: Impl.Artifact? = null
        var artifact2: Impl.Artifact? = null
        var artifact3: Impl.Artifact? = null
        var artifact4: Impl.Artifact? = null
        var items = Array<Impl>()
        var equip = Array<Impl>()
        var fastUseSlots = 4
        var itemSlots = 50
    }
}
