/*
 * Turns a byte array into protocol message objects. decode reads a short message id, decodeMessage
 * uses a fixed id table to pick the matching private reader, and that reader pulls its fields in a
 * fixed order from the same array. A single DecodeUtils.Counter is passed through every call and
 * is the only state they share, so each read starts where the previous one stopped and the order
 * of reads in a reader is the wire layout. Lists are a count followed by that many items, and
 * status replies are one byte mapped to a constant. Some readers call decode again for nested
 * messages that carry their own id.
 */
package com.belvofen.binco

import com.belvofen.pzoprotocol.AdminPanelRequestBin
import com.belvofen.pzoprotocol.AdminPanelResponseBin
import com.belvofen.pzoprotocol.ConnectRequestBin
import com.belvofen.pzoprotocol.ConnectResponseBin
import com.belvofen.pzoprotocol.ConnectVersionMismatchBin
import com.belvofen.pzoprotocol.CrashReportRequestBin
import com.belvofen.pzoprotocol.DisconnectRequestBin
import com.belvofen.pzoprotocol.DonateBuyRequestBin
import com.belvofen.pzoprotocol.DonateBuyResponseBin
import com.belvofen.pzoprotocol.ErrorResponseBin
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.GetHeroDataResponseBin
import com.belvofen.pzoprotocol.GetPlayerInfoRequestBin
import com.belvofen.pzoprotocol.GetPlayerInfoResponseBin
import com.belvofen.pzoprotocol.LoginBannedResponseBin
import com.belvofen.pzoprotocol.PingRequestBin
import com.belvofen.pzoprotocol.PongResponseBin
import com.belvofen.pzoprotocol.RequestWithIDBin
import com.belvofen.pzoprotocol.ResponseWithIDBin
import com.belvofen.pzoprotocol.TimeResponseBin
import com.belvofen.pzoprotocol.WeatherStateResponseBin
import com.belvofen.pzoprotocol.auth.LoginRequestBin
import com.belvofen.pzoprotocol.auth.LoginResponseBin
import com.belvofen.pzoprotocol.auth.RegistrationRequestBin
import com.belvofen.pzoprotocol.auth.RegistrationResponseBin
import com.belvofen.pzoprotocol.chat.BesideChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.BesideChatMessageResponseBin
import com.belvofen.pzoprotocol.chat.GlobalChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.GlobalChatMessageResponseBin
import com.belvofen.pzoprotocol.chat.OnWriteChatMessageRequestBin
import com.belvofen.pzoprotocol.chat.OnWriteChatMessageResponseBin
import com.belvofen.pzoprotocol.clans.AcceptRequestToClanRequestBin
import com.belvofen.pzoprotocol.clans.AcceptRequestToClanResponseBin
import com.belvofen.pzoprotocol.clans.BeginControlPointWarResponseBin
import com.belvofen.pzoprotocol.clans.ControlMapRequestBin
import com.belvofen.pzoprotocol.clans.ControlMapResponseBin
import com.belvofen.pzoprotocol.clans.CreateNewClanRequestBin
import com.belvofen.pzoprotocol.clans.CreateNewClanResponseBin
import com.belvofen.pzoprotocol.clans.EndControlPointWarResponseBin
import com.belvofen.pzoprotocol.clans.GetClanInfoRequestBin
import com.belvofen.pzoprotocol.clans.GetClanInfoResponseBin
import com.belvofen.pzoprotocol.clans.GetClanNamesRequestBin
import com.belvofen.pzoprotocol.clans.GetClanNamesResponseBin
import com.belvofen.pzoprotocol.clans.KickFromClanRequestBin
import com.belvofen.pzoprotocol.clans.KickFromClanResponseBin
import com.belvofen.pzoprotocol.clans.LeaveClanRequestBin
import com.belvofen.pzoprotocol.clans.LeaveClanResponseBin
import com.belvofen.pzoprotocol.clans.RejectRequestToClanRequestBin
import com.belvofen.pzoprotocol.clans.RequestToJoinClanRequestBin
import com.belvofen.pzoprotocol.events.EmissionStateResponseBin
import com.belvofen.pzoprotocol.events.MapObjectDamagedResponseBin
import com.belvofen.pzoprotocol.events.PlayerRemoveItemsResponseBin
import com.belvofen.pzoprotocol.events.ShootMissResponseBin
import com.belvofen.pzoprotocol.events.ShootObstacleHitResponseBin
import com.belvofen.pzoprotocol.events.SoonVibrosResponseBin
import com.belvofen.pzoprotocol.events.SoonVibrosSkillResponseBin
import com.belvofen.pzoprotocol.events.VibrosInfoResponseBin
import com.belvofen.pzoprotocol.exchange.DiscardExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.DiscardExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.DismissExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.DismissExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeReadyRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeReadyResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeUnreadyRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeUnreadyResponseBin
import com.belvofen.pzoprotocol.exchange.NewExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.NewExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestResponseBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeResponseBin
import com.belvofen.pzoprotocol.items.ArtifactChargeRequestBin
import com.belvofen.pzoprotocol.items.ArtifactChargeResponseBin
import com.belvofen.pzoprotocol.items.ArtifactSynthesisRequestBin
import com.belvofen.pzoprotocol.items.ArtifactSynthesisResponseBin
import com.belvofen.pzoprotocol.items.BuyItemRequestBin
import com.belvofen.pzoprotocol.items.BuyItemResponseBin
import com.belvofen.pzoprotocol.items.BuyRepaItemRequestBin
import com.belvofen.pzoprotocol.items.BuyRepaItemResponseBin
import com.belvofen.pzoprotocol.items.DropItemRequestBin
import com.belvofen.pzoprotocol.items.DropItemResponseBin
import com.belvofen.pzoprotocol.items.EmptyFieldBin
import com.belvofen.pzoprotocol.items.InventoryBin
import com.belvofen.pzoprotocol.items.ItemBin
import com.belvofen.pzoprotocol.items.RefreshArmorDurResponseBin
import com.belvofen.pzoprotocol.items.RefreshBulletsResponseBin
import com.belvofen.pzoprotocol.items.RefreshMoneyResponseBin
import com.belvofen.pzoprotocol.items.SellItemRequestBin
import com.belvofen.pzoprotocol.items.SplitItemRequestBin
import com.belvofen.pzoprotocol.items.SplitItemResponseBin
import com.belvofen.pzoprotocol.items.SyncInventoryResponseBin
import com.belvofen.pzoprotocol.items.TakeOffItemRequestBin
import com.belvofen.pzoprotocol.items.UpItemRequestBin
import com.belvofen.pzoprotocol.items.UpItemResponseBin
import com.belvofen.pzoprotocol.items.UseItemToAnotherRequestBin
import com.belvofen.pzoprotocol.items.UseItemToHimselfRequestBin
import com.belvofen.pzoprotocol.items.WeaponModifyRequestBin
import com.belvofen.pzoprotocol.items.WeaponModifyResponseBin
import com.belvofen.pzoprotocol.items.WearItemRequestBin
import com.belvofen.pzoprotocol.items.WorkbenchRestoreRequestBin
import com.belvofen.pzoprotocol.items.WorkbenchRestoreResponseBin
import com.belvofen.pzoprotocol.moves.AttackBeginRequestBin
import com.belvofen.pzoprotocol.moves.AttackEndRequestBin
import com.belvofen.pzoprotocol.moves.DropBoltBeginRequestBin
import com.belvofen.pzoprotocol.moves.DropBoltEndRequestBin
import com.belvofen.pzoprotocol.moves.GoToMapRequestBin
import com.belvofen.pzoprotocol.moves.IdleRequestBin
import com.belvofen.pzoprotocol.moves.MoveRequestBin
import com.belvofen.pzoprotocol.moves.ReloadRequestBin
import com.belvofen.pzoprotocol.moves.ShootAtTargetRequestBin
import com.belvofen.pzoprotocol.moves.ShootResponseBin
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
import com.belvofen.pzoprotocol.postal.MessageToPlayerResponseBin
import com.belvofen.pzoprotocol.postal.NewMessageResponseBin
import com.belvofen.pzoprotocol.postal.PrivateMessageResponseBin
import com.belvofen.pzoprotocol.quests.AbandonQuestRequestBin
import com.belvofen.pzoprotocol.quests.AbandonQuestResponseBin
import com.belvofen.pzoprotocol.quests.EndQuestRequestBin
import com.belvofen.pzoprotocol.quests.EndQuestResponseBin
import com.belvofen.pzoprotocol.quests.StartQuestRequestBin
import com.belvofen.pzoprotocol.quests.StartQuestResponseBin
import com.belvofen.pzoprotocol.rewards.BlessingPickRequestBin
import com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin
import com.belvofen.pzoprotocol.rewards.DeadDecisionRequestBin
import com.belvofen.pzoprotocol.rewards.DeadDecisionResponseBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimRequestBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimResponseBin
import com.belvofen.pzoprotocol.rewards.RevivePlayerRequestBin
import com.belvofen.pzoprotocol.rewards.RevivePlayerResponseBin
import com.belvofen.pzoprotocol.rewards.TechRepairRequestBin
import com.belvofen.pzoprotocol.rewards.TechRepairResponseBin
import com.belvofen.pzoprotocol.skills.LearnSkillRequestBin
import com.belvofen.pzoprotocol.skills.LearnSkillResponseBin
import com.belvofen.pzoprotocol.squad.SquadErrorResponseBin
import com.belvofen.pzoprotocol.squad.SquadInviteAcceptRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteDeclineRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteResponseBin
import com.belvofen.pzoprotocol.squad.SquadKickRequestBin
import com.belvofen.pzoprotocol.squad.SquadLeaveRequestBin
import com.belvofen.pzoprotocol.squad.SquadStateResponseBin
import com.belvofen.pzoprotocol.stash.OpenStashRequestBin
import com.belvofen.pzoprotocol.stash.OpenWorldStashRequestBin
import com.belvofen.pzoprotocol.stash.PutToStashRequestBin
import com.belvofen.pzoprotocol.stash.SyncStashResponseBin
import com.belvofen.pzoprotocol.stash.SyncWorldStashResponseBin
import com.belvofen.pzoprotocol.stash.TakeFromStashRequestBin
import com.belvofen.pzoprotocol.stash.TakeFromWorldStashRequestBin
import com.belvofen.pzoprotocol.states.DoubleFieldBin
import com.belvofen.pzoprotocol.states.FloatFieldBin
import com.belvofen.pzoprotocol.states.IntFieldBin
import com.belvofen.pzoprotocol.states.NewObjectResponseBin
import com.belvofen.pzoprotocol.states.RemoveObjectFromMapResponseBin
import com.belvofen.pzoprotocol.states.StringFieldBin
import com.belvofen.pzoprotocol.states.SwitchMapResponseBin
import com.belvofen.pzoprotocol.states.SyncFieldsResponseBin
import com.belvofen.pzoprotocol.states.TeleportStateResponseBin

/**
 * The object holds no fields of its own, so everything a decode depends on is the array and the
 * counter the caller passes in.
 */
object BincoDecoder {
    /**
     * The body is one int read at the counter. The reader relies on binToInt moving the counter
     * past that int, so whatever the caller reads next starts right after it.
     */
    private fun fromBinComBelvofenPzoprotocolQuestsEndQuestRequest(arr: ByteArray, offset: DecodeUtils.Counter): EndQuestRequestBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        return EndQuestRequestBin(questId)
    }

    /**
     * Status replies are a single byte read by indexing arr directly rather than through
     * DecodeUtils, so the counter has to be advanced by hand. Example: with the counter at 7 and
     * arr[7] = 3, this returns CANT_TAKE and leaves the counter at 8.
     */
    private fun fromBinComBelvofenPzoprotocolQuestsStartQuestResponse(arr: ByteArray, offset: DecodeUtils.Counter): StartQuestResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> StartQuestResponseBin.SUCCESS
            2.toByte() -> StartQuestResponseBin.QUEST_ALREADY_EXIST
            3.toByte() -> StartQuestResponseBin.CANT_TAKE
            
            else -> throw Exception("Not found enum value")
        }
        // The advance comes after the when, so an unmapped byte such as 0 or 4 throws with the
        // counter still pointing at the rejected byte.
        offset.add(1)
        return result
    }

    /**
     * Same layout as the start and end quest requests: a lone int that is handed straight to the
     * constructor.
     */
    private fun fromBinComBelvofenPzoprotocolQuestsAbandonQuestRequest(arr: ByteArray, offset: DecodeUtils.Counter): AbandonQuestRequestBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        return AbandonQuestRequestBin(questId)
    }

    /**
     * If the counter already sits at or past arr.size, the direct index throws Kotlin's
     * ArrayIndexOutOfBoundsException before the when runs, not the "Not found enum value"
     * exception.
     */
    private fun fromBinComBelvofenPzoprotocolQuestsAbandonQuestResponse(arr: ByteArray, offset: DecodeUtils.Counter): AbandonQuestResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> AbandonQuestResponseBin.SUCCESS
            2.toByte() -> AbandonQuestResponseBin.NOT_ACTIVE
            3.toByte() -> AbandonQuestResponseBin.CANNOT_ABANDON
            
            else -> throw Exception("Not found enum value")
        }
        // Without this one-byte step, the next read would see the status byte again and every
        // field after it would be misaligned.
        offset.add(1)
        return result
    }

    /**
     * Byte 2 maps to NO_NEEDED_ITEMS and byte 3 to NO_STASH_SLOTS. Values start at 1, so a zeroed
     * byte is always rejected here.
     */
    private fun fromBinComBelvofenPzoprotocolQuestsEndQuestResponse(arr: ByteArray, offset: DecodeUtils.Counter): EndQuestResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> EndQuestResponseBin.SUCCESS
            2.toByte() -> EndQuestResponseBin.NO_NEEDED_ITEMS
            3.toByte() -> EndQuestResponseBin.NO_STASH_SLOTS
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Returns the int unchecked. Any range rules for quest ids are not enforced by this decoder.
     */
    private fun fromBinComBelvofenPzoprotocolQuestsStartQuestRequest(arr: ByteArray, offset: DecodeUtils.Counter): StartQuestRequestBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        return StartQuestRequestBin(questId)
    }

    /**
     * binToString works out how much of the array the name takes and moves the counter past it.
     * This reader only passes the result on.
     */
    private fun fromBinComBelvofenPzoprotocolClansGetClanInfoRequest(arr: ByteArray, offset: DecodeUtils.Counter): GetClanInfoRequestBin {
        val clanName = DecodeUtils.binToString(arr, offset)
        return GetClanInfoRequestBin(clanName)
    }

    /**
     * Has no body: nothing is read after the id, so the counter stays where decodeMessage left it.
     */
    private fun fromBinComBelvofenPzoprotocolClansGetClanNamesRequest(arr: ByteArray, offset: DecodeUtils.Counter): GetClanNamesRequestBin {
        return GetClanNamesRequestBin()
    }

    /**
     * The only field is the clan name string, read at the counter.
     */
    private fun fromBinComBelvofenPzoprotocolClansCreateNewClanRequest(arr: ByteArray, offset: DecodeUtils.Counter): CreateNewClanRequestBin {
        val clanName = DecodeUtils.binToString(arr, offset)
        return CreateNewClanRequestBin(clanName)
    }

    /**
     * Two strings in a fixed order, clan name first and player name second. Both have the same
     * type, so swapping these reads would still compile but would mix up the values.
     */
    private fun fromBinComBelvofenPzoprotocolClansAcceptRequestToClanRequest(arr: ByteArray, offset: DecodeUtils.Counter): AcceptRequestToClanRequestBin {
        val clanName = DecodeUtils.binToString(arr, offset)
        val playerName = DecodeUtils.binToString(arr, offset)
        return AcceptRequestToClanRequestBin(clanName, playerName)
    }

    /**
     * An empty message whose presence alone carries meaning. The counter is left untouched.
     */
    private fun fromBinComBelvofenPzoprotocolClansLeaveClanResponse(arr: ByteArray, offset: DecodeUtils.Counter): LeaveClanResponseBin {
        return LeaveClanResponseBin()
    }

    /**
     * Reads the int before the string. Because a string's length is only known once it is read,
     * the int could not be located if the order were changed.
     */
    private fun fromBinComBelvofenPzoprotocolClansEndControlPointWarResponse(arr: ByteArray, offset: DecodeUtils.Counter): EndControlPointWarResponseBin {
        val pointId = DecodeUtils.binToInt(arr, offset)
        val clanName = DecodeUtils.binToString(arr, offset)
        return EndControlPointWarResponseBin(pointId, clanName)
    }

    /**
     * Carries just the clan name, read with the same string helper as the other clan requests.
     */
    private fun fromBinComBelvofenPzoprotocolClansLeaveClanRequest(arr: ByteArray, offset: DecodeUtils.Counter): LeaveClanRequestBin {
        val clanName = DecodeUtils.binToString(arr, offset)
        return LeaveClanRequestBin(clanName)
    }

    /**
     * The war start notice carries only the point id. Compare the end notice, which also carries a
     * clan name.
     */
    private fun fromBinComBelvofenPzoprotocolClansBeginControlPointWarResponse(arr: ByteArray, offset: DecodeUtils.Counter): BeginControlPointWarResponseBin {
        val pointId = DecodeUtils.binToInt(arr, offset)
        return BeginControlPointWarResponseBin(pointId)
    }

    /**
     * Takes no bytes after the id, like the other bodiless replies.
     */
    private fun fromBinComBelvofenPzoprotocolClansKickFromClanResponse(arr: ByteArray, offset: DecodeUtils.Counter): KickFromClanResponseBin {
        return KickFromClanResponseBin()
    }

    /**
     * Unlike the accept and reject requests, only the player name is on the wire; no clan name is
     * read.
     */
    private fun fromBinComBelvofenPzoprotocolClansKickFromClanRequest(arr: ByteArray, offset: DecodeUtils.Counter): KickFromClanRequestBin {
        val playerName = DecodeUtils.binToString(arr, offset)
        return KickFromClanRequestBin(playerName)
    }

    /**
     * Laid out exactly like AcceptRequestToClanRequest: clan name, then player name.
     */
    private fun fromBinComBelvofenPzoprotocolClansRejectRequestToClanRequest(arr: ByteArray, offset: DecodeUtils.Counter): RejectRequestToClanRequestBin {
        val clanName = DecodeUtils.binToString(arr, offset)
        val playerName = DecodeUtils.binToString(arr, offset)
        return RejectRequestToClanRequestBin(clanName, playerName)
    }

    /**
     * A single clan name string.
     */
    private fun fromBinComBelvofenPzoprotocolClansRequestToJoinClanRequest(arr: ByteArray, offset: DecodeUtils.Counter): RequestToJoinClanRequestBin {
        val clanName = DecodeUtils.binToString(arr, offset)
        return RequestToJoinClanRequestBin(clanName)
    }

    /**
     * Serves two callers. It reads the elements of the ControlMap points list, which carry no id
     * of their own, and it also handles a standalone message with id 105. Either way the layout is
     * an int followed by a string.
     */
    private fun fromBinComBelvofenPzoprotocolClansControlMapResponsePointInfo(arr: ByteArray, offset: DecodeUtils.Counter): ControlMapResponseBin.PointInfoBin {
        val pointId = DecodeUtils.binToInt(arr, offset)
        val clanName = DecodeUtils.binToString(arr, offset)
        return ControlMapResponseBin.PointInfoBin(pointId, clanName)
    }

    /**
     * The count comes first, then each point is read in place by the point reader with no per-item
     * id. Example: a count of 2 is followed by int, string, int, string.
     */
    private fun fromBinComBelvofenPzoprotocolClansControlMapResponse(arr: ByteArray, offset: DecodeUtils.Counter): ControlMapResponseBin {
        val pointsCount = DecodeUtils.binToInt(arr, offset)
        val points = mutableListOf<ControlMapResponseBin.PointInfoBin>()
        // `0 until n` is empty when n is 0 or negative, so such a count yields an empty list and
        // consumes nothing beyond the count itself.
        for (i in 0 until pointsCount) {
            val points_item = fromBinComBelvofenPzoprotocolClansControlMapResponsePointInfo(arr, offset)
            points.add(points_item)
        }
        return ControlMapResponseBin(points)
    }

    /**
     * A counted list of plain strings: a count of 3 means three binToString calls, one after
     * another.
     */
    private fun fromBinComBelvofenPzoprotocolClansGetClanNamesResponse(arr: ByteArray, offset: DecodeUtils.Counter): GetClanNamesResponseBin {
        val namesCount = DecodeUtils.binToInt(arr, offset)
        val names = mutableListOf<String>()
        for (i in 0 until namesCount) {
            val names_item = DecodeUtils.binToString(arr, offset)
            names.add(names_item)
        }
        return GetClanNamesResponseBin(names)
    }

    /**
     * Only two outcomes are mapped, 1 and 2. Any other byte throws.
     */
    private fun fromBinComBelvofenPzoprotocolClansAcceptRequestToClanResponse(arr: ByteArray, offset: DecodeUtils.Counter): AcceptRequestToClanResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> AcceptRequestToClanResponseBin.SUCCESS
            2.toByte() -> AcceptRequestToClanResponseBin.CLAN_ALREADY_EXIST
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Reads no fields after the id.
     */
    private fun fromBinComBelvofenPzoprotocolClansControlMapRequest(arr: ByteArray, offset: DecodeUtils.Counter): ControlMapRequestBin {
        return ControlMapRequestBin()
    }

    /**
     * Five status codes, 1 through 5. Example: a byte of 5 gives NO_MONEY and moves the counter on
     * by one.
     */
    private fun fromBinComBelvofenPzoprotocolClansCreateNewClanResponse(arr: ByteArray, offset: DecodeUtils.Counter): CreateNewClanResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> CreateNewClanResponseBin.SUCCESS
            2.toByte() -> CreateNewClanResponseBin.CLAN_ALREADY_EXIST
            3.toByte() -> CreateNewClanResponseBin.SO_LONG_CLAN_NAME
            4.toByte() -> CreateNewClanResponseBin.PLAYER_HAS_CLAN
            5.toByte() -> CreateNewClanResponseBin.NO_MONEY
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Two strings come before the member count, so the count's position depends on both string
     * lengths. The list is read last.
     */
    private fun fromBinComBelvofenPzoprotocolClansGetClanInfoResponse(arr: ByteArray, offset: DecodeUtils.Counter): GetClanInfoResponseBin {
        val name = DecodeUtils.binToString(arr, offset)
        val tag = DecodeUtils.binToString(arr, offset)
        val membersCount = DecodeUtils.binToInt(arr, offset)
        val members = mutableListOf<String>()
        // Each member name is read where the previous one ended. A count larger than what the
        // array holds makes the string helper run past the data partway through the loop.
        for (i in 0 until membersCount) {
            val members_item = DecodeUtils.binToString(arr, offset)
            members.add(members_item)
        }
        return GetClanInfoResponseBin(name, tag, members)
    }

    /**
     * Two floats in a row, read in the order they are passed to the constructor.
     */
    private fun fromBinComBelvofenPzoprotocolMovesIdleRequest(arr: ByteArray, offset: DecodeUtils.Counter): IdleRequestBin {
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        return IdleRequestBin(x, y)
    }

    /**
     * Three floats and then a boolean, in that order. The boolean is read through binToBool,
     * unlike the status bytes, which are indexed directly.
     */
    private fun fromBinComBelvofenPzoprotocolMovesMoveRequest(arr: ByteArray, offset: DecodeUtils.Counter): MoveRequestBin {
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        val z = DecodeUtils.binToFloat(arr, offset)
        val isRunning = DecodeUtils.binToBool(arr, offset)
        return MoveRequestBin(x, y, z, isRunning)
    }

    /**
     * Bodiless. Many of the movement requests have no fields after the id.
     */
    private fun fromBinComBelvofenPzoprotocolMovesGoToMapRequest(arr: ByteArray, offset: DecodeUtils.Counter): GoToMapRequestBin {
        return GoToMapRequestBin()
    }

    /**
     * Also reads nothing after the id.
     */
    private fun fromBinComBelvofenPzoprotocolMovesDropBoltEndRequest(arr: ByteArray, offset: DecodeUtils.Counter): DropBoltEndRequestBin {
        return DropBoltEndRequestBin()
    }

    /**
     * No payload is read.
     */
    private fun fromBinComBelvofenPzoprotocolMovesReloadRequest(arr: ByteArray, offset: DecodeUtils.Counter): ReloadRequestBin {
        return ReloadRequestBin()
    }

    /**
     * Seven fields, with the string fifth. The type read here is a string and damage is an int, so
     * the floats before them must be read in exactly this order for the string to be found.
     */
    private fun fromBinComBelvofenPzoprotocolMovesShootResponse(arr: ByteArray, offset: DecodeUtils.Counter): ShootResponseBin {
        val shooterId = DecodeUtils.binToInt(arr, offset)
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        val radius = DecodeUtils.binToFloat(arr, offset)
        val z = DecodeUtils.binToFloat(arr, offset)
        val type = DecodeUtils.binToString(arr, offset)
        val damage = DecodeUtils.binToInt(arr, offset)
        return ShootResponseBin(shooterId, x, y, radius, z, type, damage)
    }

    /**
     * Reads nothing after the id.
     */
    private fun fromBinComBelvofenPzoprotocolMovesAttackBeginRequest(arr: ByteArray, offset: DecodeUtils.Counter): AttackBeginRequestBin {
        return AttackBeginRequestBin()
    }

    /**
     * The target id is read as an int and skillNumber as a float, in that order.
     */
    private fun fromBinComBelvofenPzoprotocolMovesShootAtTargetRequest(arr: ByteArray, offset: DecodeUtils.Counter): ShootAtTargetRequestBin {
        val targetId = DecodeUtils.binToInt(arr, offset)
        val skillNumber = DecodeUtils.binToFloat(arr, offset)
        return ShootAtTargetRequestBin(targetId, skillNumber)
    }

    /**
     * Empty body.
     */
    private fun fromBinComBelvofenPzoprotocolMovesDropBoltBeginRequest(arr: ByteArray, offset: DecodeUtils.Counter): DropBoltBeginRequestBin {
        return DropBoltBeginRequestBin()
    }

    /**
     * Empty body.
     */
    private fun fromBinComBelvofenPzoprotocolMovesAttackEndRequest(arr: ByteArray, offset: DecodeUtils.Counter): AttackEndRequestBin {
        return AttackEndRequestBin()
    }

    /**
     * Empty body.
     */
    private fun fromBinComBelvofenPzoprotocolMovesSitRequest(arr: ByteArray, offset: DecodeUtils.Counter): SitRequestBin {
        return SitRequestBin()
    }

    /**
     * A single int mail id. The other single-mail requests, claim and delete, share this layout.
     */
    private fun fromBinComBelvofenPzoprotocolPostalMarkMailReadRequest(arr: ByteArray, offset: DecodeUtils.Counter): MarkMailReadRequestBin {
        val mailId = DecodeUtils.binToInt(arr, offset)
        return MarkMailReadRequestBin(mailId)
    }

    /**
     * Ten fields in fixed order, including three booleans and a long. This reader handles the
     * mailbox list elements without an id and also id 368 on its own.
     */
    private fun fromBinComBelvofenPzoprotocolPostalGetMailboxResponseEntry(arr: ByteArray, offset: DecodeUtils.Counter): GetMailboxResponseBin.EntryBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val sender = DecodeUtils.binToString(arr, offset)
        val subject = DecodeUtils.binToString(arr, offset)
        val money = DecodeUtils.binToInt(arr, offset)
        val itemName = DecodeUtils.binToString(arr, offset)
        val quantity = DecodeUtils.binToInt(arr, offset)
        val read = DecodeUtils.binToBool(arr, offset)
        val claimed = DecodeUtils.binToBool(arr, offset)
        // time is the only field in this protocol section read with binToLong. Using binToInt here
        // would shift the important flag and every entry after it.
        val time = DecodeUtils.binToLong(arr, offset)
        val important = DecodeUtils.binToBool(arr, offset)
        return GetMailboxResponseBin.EntryBin(id, sender, subject, money, itemName, quantity, read, claimed, time, important)
    }

    /**
     * A counted list of entries, each read in place with no leading id.
     */
    private fun fromBinComBelvofenPzoprotocolPostalGetMailboxResponse(arr: ByteArray, offset: DecodeUtils.Counter): GetMailboxResponseBin {
        val entriesCount = DecodeUtils.binToInt(arr, offset)
        val entries = mutableListOf<GetMailboxResponseBin.EntryBin>()
        for (i in 0 until entriesCount) {
            val entries_item = fromBinComBelvofenPzoprotocolPostalGetMailboxResponseEntry(arr, offset)
            entries.add(entries_item)
        }
        return GetMailboxResponseBin(entries)
    }

    /**
     * No fields follow the id.
     */
    private fun fromBinComBelvofenPzoprotocolPostalNewMessageResponse(arr: ByteArray, offset: DecodeUtils.Counter): NewMessageResponseBin {
        return NewMessageResponseBin()
    }

    /**
     * A mail id int.
     */
    private fun fromBinComBelvofenPzoprotocolPostalDeleteMailRequest(arr: ByteArray, offset: DecodeUtils.Counter): DeleteMailRequestBin {
        val mailId = DecodeUtils.binToInt(arr, offset)
        return DeleteMailRequestBin(mailId)
    }

    /**
     * 1 maps to SUCCESS and 2 to NOT_FOUND. A zero or any larger byte throws.
     */
    private fun fromBinComBelvofenPzoprotocolPostalDeleteMailResponse(arr: ByteArray, offset: DecodeUtils.Counter): DeleteMailResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> DeleteMailResponseBin.SUCCESS
            2.toByte() -> DeleteMailResponseBin.NOT_FOUND
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * The same lone-int layout as the other mail requests.
     */
    private fun fromBinComBelvofenPzoprotocolPostalClaimMailRequest(arr: ByteArray, offset: DecodeUtils.Counter): ClaimMailRequestBin {
        val mailId = DecodeUtils.binToInt(arr, offset)
        return ClaimMailRequestBin(mailId)
    }

    /**
     * Two codes only. The counter moves by exactly one byte on success.
     */
    private fun fromBinComBelvofenPzoprotocolPostalMessageToPlayerResponse(arr: ByteArray, offset: DecodeUtils.Counter): MessageToPlayerResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> MessageToPlayerResponseBin.SUCCESS
            2.toByte() -> MessageToPlayerResponseBin.USER_NOT_FOUND
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Five codes, 1 to 5. Example: arr at the counter holds 4, so the result is ALREADY_CLAIMED
     * and the counter moves on by one.
     */
    private fun fromBinComBelvofenPzoprotocolPostalClaimMailResponse(arr: ByteArray, offset: DecodeUtils.Counter): ClaimMailResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> ClaimMailResponseBin.SUCCESS
            2.toByte() -> ClaimMailResponseBin.NOT_FOUND
            3.toByte() -> ClaimMailResponseBin.NO_SPACE
            4.toByte() -> ClaimMailResponseBin.ALREADY_CLAIMED
            5.toByte() -> ClaimMailResponseBin.NOTHING_TO_CLAIM
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Requests the whole mailbox, so nothing follows the id.
     */
    private fun fromBinComBelvofenPzoprotocolPostalGetMailboxRequest(arr: ByteArray, offset: DecodeUtils.Counter): GetMailboxRequestBin {
        return GetMailboxRequestBin()
    }

    /**
     * Recipient name then message text, both strings.
     */
    private fun fromBinComBelvofenPzoprotocolPostalMessageToPlayerRequest(arr: ByteArray, offset: DecodeUtils.Counter): MessageToPlayerRequestBin {
        val playerName = DecodeUtils.binToString(arr, offset)
        val text = DecodeUtils.binToString(arr, offset)
        return MessageToPlayerRequestBin(playerName, text)
    }

    /**
     * The same two-value table as DeleteMailResponse.
     */
    private fun fromBinComBelvofenPzoprotocolPostalMarkMailReadResponse(arr: ByteArray, offset: DecodeUtils.Counter): MarkMailReadResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> MarkMailReadResponseBin.SUCCESS
            2.toByte() -> MarkMailReadResponseBin.NOT_FOUND
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * A sender string followed by a counted list of strings, so one message can hold several text
     * parts. It serves as the list element of PrivateMessageResponse and as standalone id 354.
     */
    private fun fromBinComBelvofenPzoprotocolPostalPrivateMessageResponseMessage(arr: ByteArray, offset: DecodeUtils.Counter): PrivateMessageResponseBin.MessageBin {
        val sender = DecodeUtils.binToString(arr, offset)
        val textCount = DecodeUtils.binToInt(arr, offset)
        val text = mutableListOf<String>()
        // Each text part is read back to back, so a count of 0 leaves the counter right after the
        // count.
        for (i in 0 until textCount) {
            val text_item = DecodeUtils.binToString(arr, offset)
            text.add(text_item)
        }
        return PrivateMessageResponseBin.MessageBin(sender, text)
    }

    /**
     * A list of lists: the outer count gives the number of messages and each message carries its
     * own inner count. Example: outer 2, inner 1 and 3 means five text strings in total.
     */
    private fun fromBinComBelvofenPzoprotocolPostalPrivateMessageResponse(arr: ByteArray, offset: DecodeUtils.Counter): PrivateMessageResponseBin {
        val messagesCount = DecodeUtils.binToInt(arr, offset)
        val messages = mutableListOf<PrivateMessageResponseBin.MessageBin>()
        for (i in 0 until messagesCount) {
            val messages_item = fromBinComBelvofenPzoprotocolPostalPrivateMessageResponseMessage(arr, offset)
            messages.add(messages_item)
        }
        return PrivateMessageResponseBin(messages)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolDisconnectRequest(arr: ByteArray, offset: DecodeUtils.Counter): DisconnectRequestBin {
        return DisconnectRequestBin()
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeExchangeReadyRequest(arr: ByteArray, offset: DecodeUtils.Counter): ExchangeReadyRequestBin {
        return ExchangeReadyRequestBin()
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeExchangeUnreadyRequest(arr: ByteArray, offset: DecodeUtils.Counter): ExchangeUnreadyRequestBin {
        return ExchangeUnreadyRequestBin()
    }

    /**
     * An int followed by a string.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeNewExchangeResponse(arr: ByteArray, offset: DecodeUtils.Counter): NewExchangeResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val name = DecodeUtils.binToString(arr, offset)
        return NewExchangeResponseBin(id, name)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeDiscardExchangeResponse(arr: ByteArray, offset: DecodeUtils.Counter): DiscardExchangeResponseBin {
        return DiscardExchangeResponseBin()
    }

    /**
     * Despite its name this type has its own id, 211, and an empty body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeSubmitExchangeRequestResponse(arr: ByteArray, offset: DecodeUtils.Counter): SubmitExchangeRequestResponseBin {
        return SubmitExchangeRequestResponseBin()
    }

    /**
     * The item list comes first and the money int after it. The money position depends on how many
     * items were read and on the length of each item's code string.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeSubmitExchangeResponse(arr: ByteArray, offset: DecodeUtils.Counter): SubmitExchangeResponseBin {
        val itemsCount = DecodeUtils.binToInt(arr, offset)
        val items = mutableListOf<ItemBin>()
        for (i in 0 until itemsCount) {
            // Items are read in place with the item reader, so they carry no id prefix, unlike
            // inventory equipment slots.
            val items_item = fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            items.add(items_item)
        }
        // Read only after the loop has consumed every item.
        val money = DecodeUtils.binToInt(arr, offset)
        return SubmitExchangeResponseBin(items, money)
    }

    /**
     * Carries just an int id.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeDiscardExchangeRequest(arr: ByteArray, offset: DecodeUtils.Counter): DiscardExchangeRequestBin {
        val id = DecodeUtils.binToInt(arr, offset)
        return DiscardExchangeRequestBin(id)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeExchangeUnreadyResponse(arr: ByteArray, offset: DecodeUtils.Counter): ExchangeUnreadyResponseBin {
        return ExchangeUnreadyResponseBin()
    }

    /**
     * Two lists surround the money int: first a counted int list st2, then money, then a counted
     * item list. An empty st2 means a count of 0, directly followed by money.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeExchangeItemsUpdateResponse(arr: ByteArray, offset: DecodeUtils.Counter): ExchangeItemsUpdateResponseBin {
        val st2Count = DecodeUtils.binToInt(arr, offset)
        val st2 = mutableListOf<Int>()
        for (i in 0 until st2Count) {
            val st2_item = DecodeUtils.binToInt(arr, offset)
            st2.add(st2_item)
        }
        // Sits between the two lists, so its place on the wire moves with the length of st2.
        val money = DecodeUtils.binToInt(arr, offset)
        val itemsCount = DecodeUtils.binToInt(arr, offset)
        val items = mutableListOf<ItemBin>()
        for (i in 0 until itemsCount) {
            val items_item = fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            items.add(items_item)
        }
        return ExchangeItemsUpdateResponseBin(st2, money, items)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeExchangeReadyResponse(arr: ByteArray, offset: DecodeUtils.Counter): ExchangeReadyResponseBin {
        return ExchangeReadyResponseBin()
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeDismissExchangeResponse(arr: ByteArray, offset: DecodeUtils.Counter): DismissExchangeResponseBin {
        return DismissExchangeResponseBin()
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeDismissExchangeRequest(arr: ByteArray, offset: DecodeUtils.Counter): DismissExchangeRequestBin {
        return DismissExchangeRequestBin()
    }

    /**
     * The other player's id as an int.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeNewExchangeRequest(arr: ByteArray, offset: DecodeUtils.Counter): NewExchangeRequestBin {
        val playerId = DecodeUtils.binToInt(arr, offset)
        return NewExchangeRequestBin(playerId)
    }

    /**
     * The same first two fields as ExchangeItemsUpdateResponse, but without the trailing item
     * list.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeExchangeItemsUpdateRequest(arr: ByteArray, offset: DecodeUtils.Counter): ExchangeItemsUpdateRequestBin {
        val st2Count = DecodeUtils.binToInt(arr, offset)
        val st2 = mutableListOf<Int>()
        for (i in 0 until st2Count) {
            val st2_item = DecodeUtils.binToInt(arr, offset)
            st2.add(st2_item)
        }
        val money = DecodeUtils.binToInt(arr, offset)
        return ExchangeItemsUpdateRequestBin(st2, money)
    }

    /**
     * A single int id.
     */
    private fun fromBinComBelvofenPzoprotocolExchangeSubmitExchangeRequest(arr: ByteArray, offset: DecodeUtils.Counter): SubmitExchangeRequestBin {
        val id = DecodeUtils.binToInt(arr, offset)
        return SubmitExchangeRequestBin(id)
    }

    /**
     * A wrapper: an int id, then a complete message with its own short id, read by recursing into
     * decode on the same counter. Example: id 42 then short 510 yields RequestWithIDBin(42,
     * PingRequestBin).
     */
    private fun fromBinComBelvofenPzoprotocolRequestWithID(arr: ByteArray, offset: DecodeUtils.Counter): RequestWithIDBin {
        val id = DecodeUtils.binToInt(arr, offset)
        // Goes through the public decode, so the inner message may itself be a wrapper. Each level
        // adds stack frames, and that is what the StackOverflowError handler in decode guards.
        val request = decode(arr, offset)
        return RequestWithIDBin(id, request)
    }

    /**
     * A single player id int.
     */
    private fun fromBinComBelvofenPzoprotocolChatOnWriteChatMessageResponse(arr: ByteArray, offset: DecodeUtils.Counter): OnWriteChatMessageResponseBin {
        val playerId = DecodeUtils.binToInt(arr, offset)
        return OnWriteChatMessageResponseBin(playerId)
    }

    /**
     * One string holding the message.
     */
    private fun fromBinComBelvofenPzoprotocolChatGlobalChatMessageRequest(arr: ByteArray, offset: DecodeUtils.Counter): GlobalChatMessageRequestBin {
        val message = DecodeUtils.binToString(arr, offset)
        return GlobalChatMessageRequestBin(message)
    }

    /**
     * Sender first, message second, both strings.
     */
    private fun fromBinComBelvofenPzoprotocolChatGlobalChatMessageResponse(arr: ByteArray, offset: DecodeUtils.Counter): GlobalChatMessageResponseBin {
        val sender = DecodeUtils.binToString(arr, offset)
        val message = DecodeUtils.binToString(arr, offset)
        return GlobalChatMessageResponseBin(sender, message)
    }

    /**
     * Only the message text, like the global chat request.
     */
    private fun fromBinComBelvofenPzoprotocolChatBesideChatMessageRequest(arr: ByteArray, offset: DecodeUtils.Counter): BesideChatMessageRequestBin {
        val message = DecodeUtils.binToString(arr, offset)
        return BesideChatMessageRequestBin(message)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolChatOnWriteChatMessageRequest(arr: ByteArray, offset: DecodeUtils.Counter): OnWriteChatMessageRequestBin {
        return OnWriteChatMessageRequestBin()
    }

    /**
     * Unlike the global response, the sender here is an int id rather than a name string, so the
     * reads are int then string.
     */
    private fun fromBinComBelvofenPzoprotocolChatBesideChatMessageResponse(arr: ByteArray, offset: DecodeUtils.Counter): BesideChatMessageResponseBin {
        val playerId = DecodeUtils.binToInt(arr, offset)
        val message = DecodeUtils.binToString(arr, offset)
        return BesideChatMessageResponseBin(playerId, message)
    }

    /**
     * A boolean followed by a float. rainIntenity keeps the spelling of the constructor argument
     * it feeds.
     */
    private fun fromBinComBelvofenPzoprotocolWeatherStateResponse(arr: ByteArray, offset: DecodeUtils.Counter): WeatherStateResponseBin {
        val isRaining = DecodeUtils.binToBool(arr, offset)
        val rainIntenity = DecodeUtils.binToFloat(arr, offset)
        return WeatherStateResponseBin(isRaining, rainIntenity)
    }

    /**
     * Login then password, both read with binToString. The layout is identical to LoginRequest;
     * only the id decides which type is built.
     */
    private fun fromBinComBelvofenPzoprotocolAuthRegistrationRequest(arr: ByteArray, offset: DecodeUtils.Counter): RegistrationRequestBin {
        val login = DecodeUtils.binToString(arr, offset)
        val password = DecodeUtils.binToString(arr, offset)
        return RegistrationRequestBin(login, password)
    }

    /**
     * Same two strings as registration, in the same order.
     */
    private fun fromBinComBelvofenPzoprotocolAuthLoginRequest(arr: ByteArray, offset: DecodeUtils.Counter): LoginRequestBin {
        val login = DecodeUtils.binToString(arr, offset)
        val password = DecodeUtils.binToString(arr, offset)
        return LoginRequestBin(login, password)
    }

    /**
     * Seven codes, 1 through 7. Example: a byte of 6 gives USER_ALREADY_AUTHORIZED.
     */
    private fun fromBinComBelvofenPzoprotocolAuthLoginResponse(arr: ByteArray, offset: DecodeUtils.Counter): LoginResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> LoginResponseBin.SUCCESS
            2.toByte() -> LoginResponseBin.LOGIN_BAD_SYMBOLS
            3.toByte() -> LoginResponseBin.PASSWORD_BAD_SYMBOLS
            4.toByte() -> LoginResponseBin.SHORT_LOGIN
            5.toByte() -> LoginResponseBin.SHORT_PASSWORD
            6.toByte() -> LoginResponseBin.USER_ALREADY_AUTHORIZED
            7.toByte() -> LoginResponseBin.USER_NOT_FOUND
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Six codes. Code 6 here is USER_ALREADY_REGISTERED, whereas in LoginResponse 6 means
     * something else, so the same byte reads differently by message id.
     */
    private fun fromBinComBelvofenPzoprotocolAuthRegistrationResponse(arr: ByteArray, offset: DecodeUtils.Counter): RegistrationResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> RegistrationResponseBin.SUCCESS
            2.toByte() -> RegistrationResponseBin.LOGIN_BAD_SYMBOLS
            3.toByte() -> RegistrationResponseBin.PASSWORD_BAD_SYMBOLS
            4.toByte() -> RegistrationResponseBin.SHORT_LOGIN
            5.toByte() -> RegistrationResponseBin.SHORT_PASSWORD
            6.toByte() -> RegistrationResponseBin.USER_ALREADY_REGISTERED
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Two outcomes: 1 SUCCESS and 2 BAD_VERSION.
     */
    private fun fromBinComBelvofenPzoprotocolConnectResponse(arr: ByteArray, offset: DecodeUtils.Counter): ConnectResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> ConnectResponseBin.SUCCESS
            2.toByte() -> ConnectResponseBin.BAD_VERSION
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * An int player id.
     */
    private fun fromBinComBelvofenPzoprotocolGetPlayerInfoRequest(arr: ByteArray, offset: DecodeUtils.Counter): GetPlayerInfoRequestBin {
        val playerId = DecodeUtils.binToInt(arr, offset)
        return GetPlayerInfoRequestBin(playerId)
    }

    /**
     * A boolean flag then a text string. The local name succes matches the constructor argument it
     * is passed as.
     */
    private fun fromBinComBelvofenPzoprotocolAdminPanelResponse(arr: ByteArray, offset: DecodeUtils.Counter): AdminPanelResponseBin {
        val succes = DecodeUtils.binToBool(arr, offset)
        val text = DecodeUtils.binToString(arr, offset)
        return AdminPanelResponseBin(succes, text)
    }

    /**
     * Three codes. An unknown byte stops decoding of the whole message.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsDeadDecisionResponse(arr: ByteArray, offset: DecodeUtils.Counter): DeadDecisionResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> DeadDecisionResponseBin.SUCCESS
            2.toByte() -> DeadDecisionResponseBin.TOO_EARLY
            3.toByte() -> DeadDecisionResponseBin.INVALID_STATE
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Six codes, 1 to 6. Example: a byte of 5 maps to TOO_FAR and advances the counter by one.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsRevivePlayerResponse(arr: ByteArray, offset: DecodeUtils.Counter): RevivePlayerResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> RevivePlayerResponseBin.SUCCESS
            2.toByte() -> RevivePlayerResponseBin.INVALID_TARGET
            3.toByte() -> RevivePlayerResponseBin.TARGET_NOT_WAITING
            4.toByte() -> RevivePlayerResponseBin.NO_MEDKITS
            5.toByte() -> RevivePlayerResponseBin.TOO_FAR
            6.toByte() -> RevivePlayerResponseBin.INVALID_STATE
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * A single level int.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsLevelRewardClaimRequest(arr: ByteArray, offset: DecodeUtils.Counter): LevelRewardClaimRequestBin {
        val level = DecodeUtils.binToInt(arr, offset)
        return LevelRewardClaimRequestBin(level)
    }

    /**
     * Two ints, blessingId first and slot second.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsBlessingPickRequest(arr: ByteArray, offset: DecodeUtils.Counter): BlessingPickRequestBin {
        val blessingId = DecodeUtils.binToInt(arr, offset)
        val slot = DecodeUtils.binToInt(arr, offset)
        return BlessingPickRequestBin(blessingId, slot)
    }

    /**
     * The level int comes before the counted list of item id ints.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsLevelRewardClaimResponse(arr: ByteArray, offset: DecodeUtils.Counter): LevelRewardClaimResponseBin {
        val level = DecodeUtils.binToInt(arr, offset)
        val itemIdsCount = DecodeUtils.binToInt(arr, offset)
        val itemIds = mutableListOf<Int>()
        for (i in 0 until itemIdsCount) {
            val itemIds_item = DecodeUtils.binToInt(arr, offset)
            itemIds.add(itemIds_item)
        }
        return LevelRewardClaimResponseBin(level, itemIds)
    }

    /**
     * Only the technician id int.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsTechRepairRequest(arr: ByteArray, offset: DecodeUtils.Counter): TechRepairRequestBin {
        val technicianId = DecodeUtils.binToInt(arr, offset)
        return TechRepairRequestBin(technicianId)
    }

    /**
     * Two fixed ints, then a counted int list. Example: 7, 2, count 3, then three ints gives
     * removedIds of size 3.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsBlessingPickResponse(arr: ByteArray, offset: DecodeUtils.Counter): BlessingPickResponseBin {
        val blessingId = DecodeUtils.binToInt(arr, offset)
        val slot = DecodeUtils.binToInt(arr, offset)
        val removedIdsCount = DecodeUtils.binToInt(arr, offset)
        val removedIds = mutableListOf<Int>()
        for (i in 0 until removedIdsCount) {
            val removedIds_item = DecodeUtils.binToInt(arr, offset)
            removedIds.add(removedIds_item)
        }
        return BlessingPickResponseBin(blessingId, slot, removedIds)
    }

    /**
     * The target id int.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsRevivePlayerRequest(arr: ByteArray, offset: DecodeUtils.Counter): RevivePlayerRequestBin {
        val targetId = DecodeUtils.binToInt(arr, offset)
        return RevivePlayerRequestBin(targetId)
    }

    /**
     * Four codes, 1 to 4.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsTechRepairResponse(arr: ByteArray, offset: DecodeUtils.Counter): TechRepairResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> TechRepairResponseBin.SUCCESS
            2.toByte() -> TechRepairResponseBin.NO_MONEY
            3.toByte() -> TechRepairResponseBin.NO_TARGET
            4.toByte() -> TechRepairResponseBin.NOT_NEEDED
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * The decision arrives as a raw int and is not checked against any set of values here.
     */
    private fun fromBinComBelvofenPzoprotocolRewardsDeadDecisionRequest(arr: ByteArray, offset: DecodeUtils.Counter): DeadDecisionRequestBin {
        val decision = DecodeUtils.binToInt(arr, offset)
        return DeadDecisionRequestBin(decision)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolGetHeroDataRequest(arr: ByteArray, offset: DecodeUtils.Counter): GetHeroDataRequestBin {
        return GetHeroDataRequestBin()
    }

    /**
     * Carries only the banReason string.
     */
    private fun fromBinComBelvofenPzoprotocolLoginBannedResponse(arr: ByteArray, offset: DecodeUtils.Counter): LoginBannedResponseBin {
        val banReason = DecodeUtils.binToString(arr, offset)
        return LoginBannedResponseBin(banReason)
    }

    /**
     * The list holds full item records decoded by the item reader, not bare ints, and the size int
     * follows the list.
     */
    private fun fromBinComBelvofenPzoprotocolStashSyncStashResponse(arr: ByteArray, offset: DecodeUtils.Counter): SyncStashResponseBin {
        val itemIdsCount = DecodeUtils.binToInt(arr, offset)
        val itemIds = mutableListOf<ItemBin>()
        for (i in 0 until itemIdsCount) {
            val itemIds_item = fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            itemIds.add(itemIds_item)
        }
        // Its position depends on the list above, since each item ends in a variable-length code
        // string plus ints.
        val size = DecodeUtils.binToInt(arr, offset)
        return SyncStashResponseBin(itemIds, size)
    }

    /**
     * A quest id int.
     */
    private fun fromBinComBelvofenPzoprotocolStashOpenWorldStashRequest(arr: ByteArray, offset: DecodeUtils.Counter): OpenWorldStashRequestBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        return OpenWorldStashRequestBin(questId)
    }

    /**
     * The npccode int is passed on under that name.
     */
    private fun fromBinComBelvofenPzoprotocolStashOpenStashRequest(arr: ByteArray, offset: DecodeUtils.Counter): OpenStashRequestBin {
        val npccode = DecodeUtils.binToInt(arr, offset)
        return OpenStashRequestBin(npccode)
    }

    /**
     * Quest id then slot number, both ints.
     */
    private fun fromBinComBelvofenPzoprotocolStashTakeFromWorldStashRequest(arr: ByteArray, offset: DecodeUtils.Counter): TakeFromWorldStashRequestBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return TakeFromWorldStashRequestBin(questId, slotNumber)
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolStashPutToStashRequest(arr: ByteArray, offset: DecodeUtils.Counter): PutToStashRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return PutToStashRequestBin(slotNumber)
    }

    /**
     * Here the single int comes before the item list, the reverse of SyncStashResponse, where the
     * int comes last.
     */
    private fun fromBinComBelvofenPzoprotocolStashSyncWorldStashResponse(arr: ByteArray, offset: DecodeUtils.Counter): SyncWorldStashResponseBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        val itemIdsCount = DecodeUtils.binToInt(arr, offset)
        val itemIds = mutableListOf<ItemBin>()
        for (i in 0 until itemIdsCount) {
            val itemIds_item = fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            itemIds.add(itemIds_item)
        }
        return SyncWorldStashResponseBin(questId, itemIds)
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolStashTakeFromStashRequest(arr: ByteArray, offset: DecodeUtils.Counter): TakeFromStashRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return TakeFromStashRequestBin(slotNumber)
    }

    /**
     * The client version int is the whole body. Comparing it with anything is left to whoever
     * handles the decoded object.
     */
    private fun fromBinComBelvofenPzoprotocolConnectRequest(arr: ByteArray, offset: DecodeUtils.Counter): ConnectRequestBin {
        val clientVersion = DecodeUtils.binToInt(arr, offset)
        return ConnectRequestBin(clientVersion)
    }

    /**
     * The inviter id int.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadInviteDeclineRequest(arr: ByteArray, offset: DecodeUtils.Counter): SquadInviteDeclineRequestBin {
        val inviterId = DecodeUtils.binToInt(arr, offset)
        return SquadInviteDeclineRequestBin(inviterId)
    }

    /**
     * The same single-int layout as the decline request.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadInviteAcceptRequest(arr: ByteArray, offset: DecodeUtils.Counter): SquadInviteAcceptRequestBin {
        val inviterId = DecodeUtils.binToInt(arr, offset)
        return SquadInviteAcceptRequestBin(inviterId)
    }

    /**
     * A target id int.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadKickRequest(arr: ByteArray, offset: DecodeUtils.Counter): SquadKickRequestBin {
        val targetId = DecodeUtils.binToInt(arr, offset)
        return SquadKickRequestBin(targetId)
    }

    /**
     * The leader id comes first, then a counted list of player ids. A count of 0 gives an empty
     * member list.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadStateResponse(arr: ByteArray, offset: DecodeUtils.Counter): SquadStateResponseBin {
        val leaderId = DecodeUtils.binToInt(arr, offset)
        val playerIdsCount = DecodeUtils.binToInt(arr, offset)
        val playerIds = mutableListOf<Int>()
        for (i in 0 until playerIdsCount) {
            val playerIds_item = DecodeUtils.binToInt(arr, offset)
            playerIds.add(playerIds_item)
        }
        return SquadStateResponseBin(leaderId, playerIds)
    }

    /**
     * One errorText string.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadErrorResponse(arr: ByteArray, offset: DecodeUtils.Counter): SquadErrorResponseBin {
        val errorText = DecodeUtils.binToString(arr, offset)
        return SquadErrorResponseBin(errorText)
    }

    /**
     * The invitee id int.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadInviteRequest(arr: ByteArray, offset: DecodeUtils.Counter): SquadInviteRequestBin {
        val inviteeId = DecodeUtils.binToInt(arr, offset)
        return SquadInviteRequestBin(inviteeId)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadLeaveRequest(arr: ByteArray, offset: DecodeUtils.Counter): SquadLeaveRequestBin {
        return SquadLeaveRequestBin()
    }

    /**
     * The string comes first and the int second. This is the reverse of most int-then-string
     * messages, so copying another reader's order would misread it.
     */
    private fun fromBinComBelvofenPzoprotocolSquadSquadInviteResponse(arr: ByteArray, offset: DecodeUtils.Counter): SquadInviteResponseBin {
        val inviterName = DecodeUtils.binToString(arr, offset)
        val inviterId = DecodeUtils.binToInt(arr, offset)
        return SquadInviteResponseBin(inviterName, inviterId)
    }

    /**
     * A ping with no body. Its reply, PongResponse, is also empty.
     */
    private fun fromBinComBelvofenPzoprotocolPingRequest(arr: ByteArray, offset: DecodeUtils.Counter): PingRequestBin {
        return PingRequestBin()
    }

    /**
     * time is read as an int here, while mailbox entries read their time as a long.
     */
    private fun fromBinComBelvofenPzoprotocolTimeResponse(arr: ByteArray, offset: DecodeUtils.Counter): TimeResponseBin {
        val time = DecodeUtils.binToInt(arr, offset)
        return TimeResponseBin(time)
    }

    /**
     * A map name string.
     */
    private fun fromBinComBelvofenPzoprotocolStatesSwitchMapResponse(arr: ByteArray, offset: DecodeUtils.Counter): SwitchMapResponseBin {
        val name = DecodeUtils.binToString(arr, offset)
        return SwitchMapResponseBin(name)
    }

    /**
     * The field id int, then a float value.
     */
    private fun fromBinComBelvofenPzoprotocolStatesFloatField(arr: ByteArray, offset: DecodeUtils.Counter): FloatFieldBin {
        val fieldId = DecodeUtils.binToInt(arr, offset)
        val value = DecodeUtils.binToFloat(arr, offset)
        return FloatFieldBin(fieldId, value)
    }

    /**
     * The field id int, then a double read with binToDouble.
     */
    private fun fromBinComBelvofenPzoprotocolStatesDoubleField(arr: ByteArray, offset: DecodeUtils.Counter): DoubleFieldBin {
        val fieldId = DecodeUtils.binToInt(arr, offset)
        val value = DecodeUtils.binToDouble(arr, offset)
        return DoubleFieldBin(fieldId, value)
    }

    /**
     * The field id int, then a string value.
     */
    private fun fromBinComBelvofenPzoprotocolStatesStringField(arr: ByteArray, offset: DecodeUtils.Counter): StringFieldBin {
        val fieldId = DecodeUtils.binToInt(arr, offset)
        val value = DecodeUtils.binToString(arr, offset)
        return StringFieldBin(fieldId, value)
    }

    /**
     * Two ints, then a counted list of complete messages, each with its own id, decoded through
     * decode. Example: count 2, then short 452 with two ints, then short 455 with an int and a
     * string.
     */
    private fun fromBinComBelvofenPzoprotocolStatesSyncFieldsResponse(arr: ByteArray, offset: DecodeUtils.Counter): SyncFieldsResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val type = DecodeUtils.binToInt(arr, offset)
        val fieldsCount = DecodeUtils.binToInt(arr, offset)
        val fields = mutableListOf<BincoInterface>()
        for (i in 0 until fieldsCount) {
            // Any id from the table is accepted here, not only the field types, because decode
            // returns the broad BincoInterface.
            val fields_item = decode(arr, offset)
            fields.add(fields_item)
        }
        return SyncFieldsResponseBin(id, type, fields)
    }

    /**
     * Just the object id int.
     */
    private fun fromBinComBelvofenPzoprotocolStatesRemoveObjectFromMapResponse(arr: ByteArray, offset: DecodeUtils.Counter): RemoveObjectFromMapResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        return RemoveObjectFromMapResponseBin(id)
    }

    /**
     * Built like SyncFieldsResponse, except that type is read as a string rather than an int,
     * which changes where the field count sits.
     */
    private fun fromBinComBelvofenPzoprotocolStatesNewObjectResponse(arr: ByteArray, offset: DecodeUtils.Counter): NewObjectResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val type = DecodeUtils.binToString(arr, offset)
        val fieldsCount = DecodeUtils.binToInt(arr, offset)
        val fields = mutableListOf<BincoInterface>()
        for (i in 0 until fieldsCount) {
            // Each field carries its own id and can be any decodable message, including another
            // NewObjectResponse, which nests through decode.
            val fields_item = decode(arr, offset)
            fields.add(fields_item)
        }
        return NewObjectResponseBin(id, type, fields)
    }

    /**
     * Two ints, field id then value.
     */
    private fun fromBinComBelvofenPzoprotocolStatesIntField(arr: ByteArray, offset: DecodeUtils.Counter): IntFieldBin {
        val fieldId = DecodeUtils.binToInt(arr, offset)
        val value = DecodeUtils.binToInt(arr, offset)
        return IntFieldBin(fieldId, value)
    }

    /**
     * The boolean sits between the first and second floats. The reads follow that wire order,
     * which differs from the usual grouping of floats.
     */
    private fun fromBinComBelvofenPzoprotocolStatesTeleportStateResponse(arr: ByteArray, offset: DecodeUtils.Counter): TeleportStateResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val x = DecodeUtils.binToFloat(arr, offset)
        val isFlying = DecodeUtils.binToBool(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        val z = DecodeUtils.binToFloat(arr, offset)
        return TeleportStateResponseBin(id, x, isFlying, y, z)
    }

    /**
     * The response twin of RequestWithID: an int id, then a full nested message decoded with its
     * own id on the shared counter.
     */
    private fun fromBinComBelvofenPzoprotocolResponseWithID(arr: ByteArray, offset: DecodeUtils.Counter): ResponseWithIDBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val response = decode(arr, offset)
        return ResponseWithIDBin(id, response)
    }

    /**
     * Five fields: int, string, string, int, int. The two strings make every later position depend
     * on their lengths.
     */
    private fun fromBinComBelvofenPzoprotocolAdminPanelRequest(arr: ByteArray, offset: DecodeUtils.Counter): AdminPanelRequestBin {
        val teleport = DecodeUtils.binToInt(arr, offset)
        val targetName = DecodeUtils.binToString(arr, offset)
        val text = DecodeUtils.binToString(arr, offset)
        val donAll = DecodeUtils.binToInt(arr, offset)
        val money = DecodeUtils.binToInt(arr, offset)
        return AdminPanelRequestBin(teleport, targetName, text, donAll, money)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolPongResponse(arr: ByteArray, offset: DecodeUtils.Counter): PongResponseBin {
        return PongResponseBin()
    }

    /**
     * Three codes, 1 to 3.
     */
    private fun fromBinComBelvofenPzoprotocolSkillsLearnSkillResponse(arr: ByteArray, offset: DecodeUtils.Counter): LearnSkillResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> LearnSkillResponseBin.SUCCESS
            2.toByte() -> LearnSkillResponseBin.NOT_ENOUGH_EXP
            3.toByte() -> LearnSkillResponseBin.ALREADY_LEARNED
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * A single skill int.
     */
    private fun fromBinComBelvofenPzoprotocolSkillsLearnSkillRequest(arr: ByteArray, offset: DecodeUtils.Counter): LearnSkillRequestBin {
        val skill = DecodeUtils.binToInt(arr, offset)
        return LearnSkillRequestBin(skill)
    }

    /**
     * Thirty-four fields read back to back in constructor order, ints, floats, strings and
     * booleans mixed. Any change to the order of the reads or of the constructor arguments
     * misaligns all the fields after it.
     */
    private fun fromBinComBelvofenPzoprotocolGetPlayerInfoResponse(arr: ByteArray, offset: DecodeUtils.Counter): GetPlayerInfoResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val name = DecodeUtils.binToString(arr, offset)
        val clanName = DecodeUtils.binToString(arr, offset)
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        val level = DecodeUtils.binToInt(arr, offset)
        val race = DecodeUtils.binToString(arr, offset)
        // class is a Kotlin keyword, so the backticks are needed to use it as a local name.
        val `class` = DecodeUtils.binToString(arr, offset)
        val avatar = DecodeUtils.binToString(arr, offset)
        val city = DecodeUtils.binToString(arr, offset)
        val kills = DecodeUtils.binToInt(arr, offset)
        val deads = DecodeUtils.binToInt(arr, offset)
        val rating = DecodeUtils.binToInt(arr, offset)
        val desc = DecodeUtils.binToString(arr, offset)
        val phone = DecodeUtils.binToString(arr, offset)
        val email = DecodeUtils.binToString(arr, offset)
        val status = DecodeUtils.binToString(arr, offset)
        val banned = DecodeUtils.binToBool(arr, offset)
        val mp = DecodeUtils.binToInt(arr, offset)
        val velocity = DecodeUtils.binToFloat(arr, offset)
        val armor = DecodeUtils.binToFloat(arr, offset)
        val exp = DecodeUtils.binToInt(arr, offset)
        val hit_chance = DecodeUtils.binToFloat(arr, offset)
        val dodge_chance = DecodeUtils.binToFloat(arr, offset)
        val vision = DecodeUtils.binToFloat(arr, offset)
        val moveRadius = DecodeUtils.binToFloat(arr, offset)
        val isVip = DecodeUtils.binToBool(arr, offset)
        val width = DecodeUtils.binToFloat(arr, offset)
        val rotation = DecodeUtils.binToFloat(arr, offset)
        val centerText = DecodeUtils.binToString(arr, offset)
        val gold = DecodeUtils.binToInt(arr, offset)
        val salver = DecodeUtils.binToInt(arr, offset)
        val gems = DecodeUtils.binToInt(arr, offset)
        val createdItemTime = DecodeUtils.binToInt(arr, offset)
        // Arguments are positional, in the exact order of the reads. Because many neighbouring
        // fields share a type, a swap here compiles but pairs values with the wrong parameters.
        return GetPlayerInfoResponseBin(id, name, clanName, x, y, level, race, `class`, avatar, city, kills, deads, rating, desc, phone, email, status, banned, mp, velocity, armor, exp, hit_chance, dodge_chance, vision, moveRadius, isVip, width, rotation, centerText, gold, salver, gems, createdItemTime)
    }

    /**
     * One report string.
     */
    private fun fromBinComBelvofenPzoprotocolCrashReportRequest(arr: ByteArray, offset: DecodeUtils.Counter): CrashReportRequestBin {
        val report = DecodeUtils.binToString(arr, offset)
        return CrashReportRequestBin(report)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolErrorResponse(arr: ByteArray, offset: DecodeUtils.Counter): ErrorResponseBin {
        return ErrorResponseBin()
    }

    /**
     * Slot number then count, both ints.
     */
    private fun fromBinComBelvofenPzoprotocolItemsSplitItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): SplitItemRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val number = DecodeUtils.binToInt(arr, offset)
        return SplitItemRequestBin(slotNumber, number)
    }

    /**
     * Slot number then strength, both ints.
     */
    private fun fromBinComBelvofenPzoprotocolItemsArtifactChargeRequest(arr: ByteArray, offset: DecodeUtils.Counter): ArtifactChargeRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val strength = DecodeUtils.binToInt(arr, offset)
        return ArtifactChargeRequestBin(slotNumber, strength)
    }

    /**
     * Four codes. A byte of 4 gives INVALID.
     */
    private fun fromBinComBelvofenPzoprotocolItemsBuyItemResponse(arr: ByteArray, offset: DecodeUtils.Counter): BuyItemResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> BuyItemResponseBin.SUCCESS
            2.toByte() -> BuyItemResponseBin.NO_MONEY
            3.toByte() -> BuyItemResponseBin.NO_SPACE
            4.toByte() -> BuyItemResponseBin.INVALID
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsWorkbenchRestoreRequest(arr: ByteArray, offset: DecodeUtils.Counter): WorkbenchRestoreRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return WorkbenchRestoreRequestBin(slotNumber)
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsWearItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): WearItemRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return WearItemRequestBin(slotNumber)
    }

    /**
     * Three ints in a row. cCount and cAmmo keep the names of the constructor arguments they are
     * passed as.
     */
    private fun fromBinComBelvofenPzoprotocolItemsRefreshBulletsResponse(arr: ByteArray, offset: DecodeUtils.Counter): RefreshBulletsResponseBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val cCount = DecodeUtils.binToInt(arr, offset)
        val cAmmo = DecodeUtils.binToInt(arr, offset)
        return RefreshBulletsResponseBin(slotNumber, cCount, cAmmo)
    }

    /**
     * A slot int followed by a code string.
     */
    private fun fromBinComBelvofenPzoprotocolItemsWeaponModifyRequest(arr: ByteArray, offset: DecodeUtils.Counter): WeaponModifyRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val code = DecodeUtils.binToString(arr, offset)
        return WeaponModifyRequestBin(slotNumber, code)
    }

    /**
     * Two outcomes, 1 SUCCESS and 2 FAIL.
     */
    private fun fromBinComBelvofenPzoprotocolItemsArtifactChargeResponse(arr: ByteArray, offset: DecodeUtils.Counter): ArtifactChargeResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> ArtifactChargeResponseBin.SUCCESS
            2.toByte() -> ArtifactChargeResponseBin.FAIL
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Eight slots, each a full message with its own id, followed by two counted item lists whose
     * items carry no id. It is reached through id 255, SyncInventoryResponse and
     * GetHeroDataResponse.
     */
    private fun fromBinComBelvofenPzoprotocolItemsInventory(arr: ByteArray, offset: DecodeUtils.Counter): InventoryBin {
        // Going through decode lets a slot hold any message type, for example an item (id 256) or
        // an empty field (id 254). The table does not limit which id a slot may use.
        val st1 = decode(arr, offset)
        val st2 = decode(arr, offset)
        val st3 = decode(arr, offset)
        val st4 = decode(arr, offset)
        val st5 = decode(arr, offset)
        val st6 = decode(arr, offset)
        val st7 = decode(arr, offset)
        val st8 = decode(arr, offset)
        // The lists start only once all eight slot messages have been read, so the backpack count
        // sits after the last slot body.
        val backpackCount = DecodeUtils.binToInt(arr, offset)
        val backpack = mutableListOf<ItemBin>()
        for (i in 0 until backpackCount) {
            val backpack_item = fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            backpack.add(backpack_item)
        }
        val otherCount = DecodeUtils.binToInt(arr, offset)
        val other = mutableListOf<ItemBin>()
        for (i in 0 until otherCount) {
            val other_item = fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            other.add(other_item)
        }
        // An empty backpack or other list comes through as an empty mutable list, never null.
        return InventoryBin(st1, st2, st3, st4, st5, st6, st7, st8, backpack, other)
    }

    /**
     * Int, string, int: item id, code, count.
     */
    private fun fromBinComBelvofenPzoprotocolItemsBuyItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): BuyItemRequestBin {
        val itemId = DecodeUtils.binToInt(arr, offset)
        val code = DecodeUtils.binToString(arr, offset)
        val count = DecodeUtils.binToInt(arr, offset)
        return BuyItemRequestBin(itemId, code, count)
    }

    /**
     * Two outcomes.
     */
    private fun fromBinComBelvofenPzoprotocolItemsArtifactSynthesisResponse(arr: ByteArray, offset: DecodeUtils.Counter): ArtifactSynthesisResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> ArtifactSynthesisResponseBin.SUCCESS
            2.toByte() -> ArtifactSynthesisResponseBin.FAIL
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsTakeOffItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): TakeOffItemRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return TakeOffItemRequestBin(slotNumber)
    }

    /**
     * Exactly five slot ints, read in order. No count is read, so the number is fixed by this
     * layout.
     */
    private fun fromBinComBelvofenPzoprotocolItemsArtifactSynthesisRequest(arr: ByteArray, offset: DecodeUtils.Counter): ArtifactSynthesisRequestBin {
        val slotNumber1 = DecodeUtils.binToInt(arr, offset)
        val slotNumber2 = DecodeUtils.binToInt(arr, offset)
        val slotNumber3 = DecodeUtils.binToInt(arr, offset)
        val slotNumber4 = DecodeUtils.binToInt(arr, offset)
        val slotNumber5 = DecodeUtils.binToInt(arr, offset)
        return ArtifactSynthesisRequestBin(slotNumber1, slotNumber2, slotNumber3, slotNumber4, slotNumber5)
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsUseItemToHimselfRequest(arr: ByteArray, offset: DecodeUtils.Counter): UseItemToHimselfRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return UseItemToHimselfRequestBin(slotNumber)
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsUpItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): UpItemRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return UpItemRequestBin(slotNumber)
    }

    /**
     * The slot comes before the target id.
     */
    private fun fromBinComBelvofenPzoprotocolItemsUseItemToAnotherRequest(arr: ByteArray, offset: DecodeUtils.Counter): UseItemToAnotherRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val targetId = DecodeUtils.binToInt(arr, offset)
        return UseItemToAnotherRequestBin(slotNumber, targetId)
    }

    /**
     * Slot number then count, both ints.
     */
    private fun fromBinComBelvofenPzoprotocolItemsSellItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): SellItemRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val number = DecodeUtils.binToInt(arr, offset)
        return SellItemRequestBin(slotNumber, number)
    }

    /**
     * The inventory follows the id directly, with no inventory id of its own, because it calls the
     * inventory reader rather than decode. Only its eight slots carry ids.
     */
    private fun fromBinComBelvofenPzoprotocolItemsSyncInventoryResponse(arr: ByteArray, offset: DecodeUtils.Counter): SyncInventoryResponseBin {
        val inventory = fromBinComBelvofenPzoprotocolItemsInventory(arr, offset)
        return SyncInventoryResponseBin(inventory)
    }

    /**
     * Four codes. Code 2 is NO_REPA.
     */
    private fun fromBinComBelvofenPzoprotocolItemsBuyRepaItemResponse(arr: ByteArray, offset: DecodeUtils.Counter): BuyRepaItemResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> BuyRepaItemResponseBin.SUCCESS
            2.toByte() -> BuyRepaItemResponseBin.NO_REPA
            3.toByte() -> BuyRepaItemResponseBin.NO_SPACE
            4.toByte() -> BuyRepaItemResponseBin.INVALID
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * The same int, string, int layout as BuyItemRequest. Only the message id tells the two apart.
     */
    private fun fromBinComBelvofenPzoprotocolItemsBuyRepaItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): BuyRepaItemRequestBin {
        val itemId = DecodeUtils.binToInt(arr, offset)
        val code = DecodeUtils.binToString(arr, offset)
        val count = DecodeUtils.binToInt(arr, offset)
        return BuyRepaItemRequestBin(itemId, code, count)
    }

    /**
     * Two outcomes.
     */
    private fun fromBinComBelvofenPzoprotocolItemsWorkbenchRestoreResponse(arr: ByteArray, offset: DecodeUtils.Counter): WorkbenchRestoreResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> WorkbenchRestoreResponseBin.SUCCESS
            2.toByte() -> WorkbenchRestoreResponseBin.FAIL
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Two outcomes.
     */
    private fun fromBinComBelvofenPzoprotocolItemsWeaponModifyResponse(arr: ByteArray, offset: DecodeUtils.Counter): WeaponModifyResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> WeaponModifyResponseBin.SUCCESS
            2.toByte() -> WeaponModifyResponseBin.FAIL
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Four codes. Example: a byte of 3 yields INVALID_COUNT.
     */
    private fun fromBinComBelvofenPzoprotocolItemsSplitItemResponse(arr: ByteArray, offset: DecodeUtils.Counter): SplitItemResponseBin {
        val result = when (arr[offset.get()]) {
            1.toByte() -> SplitItemResponseBin.SUCCESS
            2.toByte() -> SplitItemResponseBin.NO_ITEM
            3.toByte() -> SplitItemResponseBin.INVALID_COUNT
            4.toByte() -> SplitItemResponseBin.NO_SPACE
            
            else -> throw Exception("Not found enum value")
        }
        offset.add(1)
        return result
    }

    /**
     * Int, string, int, int. The string length decides where level and gold are read.
     */
    private fun fromBinComBelvofenPzoprotocolItemsUpItemResponse(arr: ByteArray, offset: DecodeUtils.Counter): UpItemResponseBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val name = DecodeUtils.binToString(arr, offset)
        val level = DecodeUtils.binToInt(arr, offset)
        val gold = DecodeUtils.binToInt(arr, offset)
        return UpItemResponseBin(slotNumber, name, level, gold)
    }

    /**
     * A single money int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsRefreshMoneyResponse(arr: ByteArray, offset: DecodeUtils.Counter): RefreshMoneyResponseBin {
        val money = DecodeUtils.binToInt(arr, offset)
        return RefreshMoneyResponseBin(money)
    }

    /**
     * A slot number int.
     */
    private fun fromBinComBelvofenPzoprotocolItemsDropItemRequest(arr: ByteArray, offset: DecodeUtils.Counter): DropItemRequestBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        return DropItemRequestBin(slotNumber)
    }

    /**
     * Consumes nothing after the id. This is the reader an inventory slot reaches when its id is
     * 254.
     */
    private fun fromBinComBelvofenPzoprotocolItemsEmptyField(arr: ByteArray, offset: DecodeUtils.Counter): EmptyFieldBin {
        return EmptyFieldBin()
    }

    /**
     * A slot number and an armor value, both ints.
     */
    private fun fromBinComBelvofenPzoprotocolItemsRefreshArmorDurResponse(arr: ByteArray, offset: DecodeUtils.Counter): RefreshArmorDurResponseBin {
        val slotNumber = DecodeUtils.binToInt(arr, offset)
        val armor = DecodeUtils.binToInt(arr, offset)
        return RefreshArmorDurResponseBin(slotNumber, armor)
    }

    /**
     * Six fields, the string second. This record is read with no id in every list that uses it,
     * and read with an id only when it arrives as message 256.
     */
    private fun fromBinComBelvofenPzoprotocolItemsItem(arr: ByteArray, offset: DecodeUtils.Counter): ItemBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val code = DecodeUtils.binToString(arr, offset)
        val count = DecodeUtils.binToInt(arr, offset)
        val quality = DecodeUtils.binToInt(arr, offset)
        val armor = DecodeUtils.binToInt(arr, offset)
        val maxArmor = DecodeUtils.binToInt(arr, offset)
        return ItemBin(id, code, count, quality, armor, maxArmor)
    }

    /**
     * A counted list of slot number ints.
     */
    private fun fromBinComBelvofenPzoprotocolItemsDropItemResponse(arr: ByteArray, offset: DecodeUtils.Counter): DropItemResponseBin {
        val slotNumbersCount = DecodeUtils.binToInt(arr, offset)
        val slotNumbers = mutableListOf<Int>()
        for (i in 0 until slotNumbersCount) {
            val slotNumbers_item = DecodeUtils.binToInt(arr, offset)
            slotNumbers.add(slotNumbers_item)
        }
        return DropItemResponseBin(slotNumbers)
    }

    /**
     * Int, int, float, int, in that order.
     */
    private fun fromBinComBelvofenPzoprotocolEventsVibrosInfoResponse(arr: ByteArray, offset: DecodeUtils.Counter): VibrosInfoResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val level = DecodeUtils.binToInt(arr, offset)
        val duration = DecodeUtils.binToFloat(arr, offset)
        val count = DecodeUtils.binToInt(arr, offset)
        return VibrosInfoResponseBin(id, level, duration, count)
    }

    /**
     * An int, then a float, then a boolean.
     */
    private fun fromBinComBelvofenPzoprotocolEventsEmissionStateResponse(arr: ByteArray, offset: DecodeUtils.Counter): EmissionStateResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val lifetime = DecodeUtils.binToFloat(arr, offset)
        val isActive = DecodeUtils.binToBool(arr, offset)
        return EmissionStateResponseBin(id, lifetime, isActive)
    }

    /**
     * A counted list of id ints. A count of 0 gives an empty list.
     */
    private fun fromBinComBelvofenPzoprotocolEventsPlayerRemoveItemsResponse(arr: ByteArray, offset: DecodeUtils.Counter): PlayerRemoveItemsResponseBin {
        val idsCount = DecodeUtils.binToInt(arr, offset)
        val ids = mutableListOf<Int>()
        for (i in 0 until idsCount) {
            val ids_item = DecodeUtils.binToInt(arr, offset)
            ids.add(ids_item)
        }
        return PlayerRemoveItemsResponseBin(ids)
    }

    /**
     * An int followed by two floats.
     */
    private fun fromBinComBelvofenPzoprotocolEventsMapObjectDamagedResponse(arr: ByteArray, offset: DecodeUtils.Counter): MapObjectDamagedResponseBin {
        val id = DecodeUtils.binToInt(arr, offset)
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        return MapObjectDamagedResponseBin(id, x, y)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolEventsSoonVibrosSkillResponse(arr: ByteArray, offset: DecodeUtils.Counter): SoonVibrosSkillResponseBin {
        return SoonVibrosSkillResponseBin()
    }

    /**
     * The shooter id int, then two floats.
     */
    private fun fromBinComBelvofenPzoprotocolEventsShootMissResponse(arr: ByteArray, offset: DecodeUtils.Counter): ShootMissResponseBin {
        val shooterId = DecodeUtils.binToInt(arr, offset)
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        return ShootMissResponseBin(shooterId, x, y)
    }

    /**
     * Two floats with no id int before them, unlike ShootMissResponse.
     */
    private fun fromBinComBelvofenPzoprotocolEventsShootObstacleHitResponse(arr: ByteArray, offset: DecodeUtils.Counter): ShootObstacleHitResponseBin {
        val x = DecodeUtils.binToFloat(arr, offset)
        val y = DecodeUtils.binToFloat(arr, offset)
        return ShootObstacleHitResponseBin(x, y)
    }

    /**
     * No body.
     */
    private fun fromBinComBelvofenPzoprotocolEventsSoonVibrosResponse(arr: ByteArray, offset: DecodeUtils.Counter): SoonVibrosResponseBin {
        return SoonVibrosResponseBin()
    }

    /**
     * productId is read as a string, not an int, and comes before the player name.
     */
    private fun fromBinComBelvofenPzoprotocolDonateBuyRequest(arr: ByteArray, offset: DecodeUtils.Counter): DonateBuyRequestBin {
        val productId = DecodeUtils.binToString(arr, offset)
        val playerName = DecodeUtils.binToString(arr, offset)
        return DonateBuyRequestBin(productId, playerName)
    }

    /**
     * A boolean, an int and a string are read whatever the boolean says. The error string is
     * always present on the wire.
     */
    private fun fromBinComBelvofenPzoprotocolDonateBuyResponse(arr: ByteArray, offset: DecodeUtils.Counter): DonateBuyResponseBin {
        val success = DecodeUtils.binToBool(arr, offset)
        val donate = DecodeUtils.binToInt(arr, offset)
        val error = DecodeUtils.binToString(arr, offset)
        return DonateBuyResponseBin(success, donate, error)
    }

    /**
     * The server version int, then a message string.
     */
    private fun fromBinComBelvofenPzoprotocolConnectVersionMismatch(arr: ByteArray, offset: DecodeUtils.Counter): ConnectVersionMismatchBin {
        val serverVersion = DecodeUtils.binToInt(arr, offset)
        val message = DecodeUtils.binToString(arr, offset)
        return ConnectVersionMismatchBin(serverVersion, message)
    }

    /**
     * A single quest id int. It is used for GetHeroData quest list elements without an id, and as
     * standalone id 509.
     */
    private fun fromBinComBelvofenPzoprotocolGetHeroDataResponseQuest(arr: ByteArray, offset: DecodeUtils.Counter): GetHeroDataResponseBin.QuestBin {
        val questId = DecodeUtils.binToInt(arr, offset)
        return GetHeroDataResponseBin.QuestBin(questId)
    }

    /**
     * The largest layout here: two counted lists, an embedded inventory, a long, three more
     * counted lists and a final string, all on one counter. If any read is out of step, everything
     * after it is misread.
     */
    private fun fromBinComBelvofenPzoprotocolGetHeroDataResponse(arr: ByteArray, offset: DecodeUtils.Counter): GetHeroDataResponseBin {
        val npcCode = DecodeUtils.binToInt(arr, offset)
        // Quest entries are read through the quest reader in place, so each is one int with no id.
        val quests_Count = DecodeUtils.binToInt(arr, offset)
        val quests_list = mutableListOf<GetHeroDataResponseBin.QuestBin>()
        for (i in 0 until quests_Count) {
            val quests_list_item = fromBinComBelvofenPzoprotocolGetHeroDataResponseQuest(arr, offset)
            quests_list.add(quests_list_item)
        }
        // Read right after the quest list, so its position shifts with the quest count.
        val exp = DecodeUtils.binToInt(arr, offset)
        val skills_Count = DecodeUtils.binToInt(arr, offset)
        val skills_list = mutableListOf<Int>()
        for (i in 0 until skills_Count) {
            val skills_list_item = DecodeUtils.binToInt(arr, offset)
            skills_list.add(skills_list_item)
        }
        // skillz is a separate int read after the skills list and is passed on as is.
        val skillz = DecodeUtils.binToInt(arr, offset)
        // The inventory reader is called directly, so no id precedes the inventory, but its eight
        // slots each start with their own id.
        val inventory = fromBinComBelvofenPzoprotocolItemsInventory(arr, offset)
        val hp = DecodeUtils.binToInt(arr, offset)
        val maxHp = DecodeUtils.binToInt(arr, offset)
        val mp = DecodeUtils.binToInt(arr, offset)
        val maxMp = DecodeUtils.binToInt(arr, offset)
        val vtrn_ptr = DecodeUtils.binToInt(arr, offset)
        val currentSkin = DecodeUtils.binToString(arr, offset)
        val currentWeapon = DecodeUtils.binToString(arr, offset)
        val kills = DecodeUtils.binToInt(arr, offset)
        val deads = DecodeUtils.binToInt(arr, offset)
        val rating = DecodeUtils.binToInt(arr, offset)
        val gang_ptr = DecodeUtils.binToInt(arr, offset)
        val donated = DecodeUtils.binToInt(arr, offset)
        // Read with binToLong. This is the only 64-bit read in this message.
        val created_time = DecodeUtils.binToLong(arr, offset)
        val is_activated = DecodeUtils.binToBool(arr, offset)
        val gold = DecodeUtils.binToInt(arr, offset)
        val silver = DecodeUtils.binToInt(arr, offset)
        val gems = DecodeUtils.binToInt(arr, offset)
        // The bufs and achievements lists are read one after the other, each with its own count.
        val bufsCount = DecodeUtils.binToInt(arr, offset)
        val bufs = mutableListOf<Int>()
        for (i in 0 until bufsCount) {
            val bufs_item = DecodeUtils.binToInt(arr, offset)
            bufs.add(bufs_item)
        }
        val achievementsCount = DecodeUtils.binToInt(arr, offset)
        val achievements = mutableListOf<Int>()
        for (i in 0 until achievementsCount) {
            val achievements_item = DecodeUtils.binToInt(arr, offset)
            achievements.add(achievements_item)
        }
        val battleRecord = DecodeUtils.binToInt(arr, offset)
        val criminalLevel = DecodeUtils.binToInt(arr, offset)
        val hero = DecodeUtils.binToInt(arr, offset)
        val academyNumber = DecodeUtils.binToInt(arr, offset)
        val enemyGunBon = DecodeUtils.binToInt(arr, offset)
        val weaponMemory = DecodeUtils.binToInt(arr, offset)
        // The message ends with a string, so its end can only be found after the string's length
        // has been read.
        val currentTitlePtr = DecodeUtils.binToString(arr, offset)
        // Thirty-two positional arguments, in read order.
        return GetHeroDataResponseBin(npcCode, quests_list, exp, skills_list, skillz, inventory, hp, maxHp, mp, maxMp, vtrn_ptr, currentSkin, currentWeapon, kills, deads, rating, gang_ptr, donated, created_time, is_activated, gold, silver, gems, bufs, achievements, battleRecord, criminalLevel, hero, academyNumber, enemyGunBon, weaponMemory, currentTitlePtr)
    }

    // Reads a short message id, then the message body; nested messages share the same offset
    fun decode(arr: ByteArray, offset: DecodeUtils.Counter = DecodeUtils.Counter(0)): BincoInterface {
        // A nested message (wrapper, inventory slot or field list) calls decode again and so adds
        // stack frames on each level. This handler turns a JVM stack overflow into a normal
        // Exception.
        return try {
            decodeMessage(arr, offset)
        } catch (e: StackOverflowError) {
            // The innermost decode that catches the overflow throws this Exception. Outer decode
            // frames only catch StackOverflowError, so the Exception passes up through them
            // unchanged.
            throw Exception("Message nesting too deep")
        }
    }

    /**
     * Reads the id and calls the matching reader on the same counter. Once the reader returns, the
     * counter sits just past this message, ready for the caller's next field or message.
     */
    private fun decodeMessage(arr: ByteArray, offset: DecodeUtils.Counter): BincoInterface {
        // The id is read through DecodeUtils, so the counter is already past it when a reader
        // starts. Readers begin at their first field.
        val messageId = DecodeUtils.binToShort(arr, offset)
        // The match is exact on the short value. Ids come in loose groups with gaps, such as 54,
        // 310 and 517 to 519, and an id in a gap falls through to the exception.
        val obj = when (messageId) {
            // Authentication, ids 1 to 4.
            1.toShort() -> fromBinComBelvofenPzoprotocolAuthLoginRequest(arr, offset)
            2.toShort() -> fromBinComBelvofenPzoprotocolAuthLoginResponse(arr, offset)
            3.toShort() -> fromBinComBelvofenPzoprotocolAuthRegistrationRequest(arr, offset)
            4.toShort() -> fromBinComBelvofenPzoprotocolAuthRegistrationResponse(arr, offset)
            // Chat, ids 50 to 56. Id 54 is not mapped.
            50.toShort() -> fromBinComBelvofenPzoprotocolChatBesideChatMessageRequest(arr, offset)
            51.toShort() -> fromBinComBelvofenPzoprotocolChatBesideChatMessageResponse(arr, offset)
            52.toShort() -> fromBinComBelvofenPzoprotocolChatGlobalChatMessageRequest(arr, offset)
            53.toShort() -> fromBinComBelvofenPzoprotocolChatGlobalChatMessageResponse(arr, offset)
            55.toShort() -> fromBinComBelvofenPzoprotocolChatOnWriteChatMessageRequest(arr, offset)
            56.toShort() -> fromBinComBelvofenPzoprotocolChatOnWriteChatMessageResponse(arr, offset)
            // Clans, ids 100 to 118.
            100.toShort() -> fromBinComBelvofenPzoprotocolClansAcceptRequestToClanRequest(arr, offset)
            101.toShort() -> fromBinComBelvofenPzoprotocolClansAcceptRequestToClanResponse(arr, offset)
            102.toShort() -> fromBinComBelvofenPzoprotocolClansBeginControlPointWarResponse(arr, offset)
            103.toShort() -> fromBinComBelvofenPzoprotocolClansControlMapRequest(arr, offset)
            104.toShort() -> fromBinComBelvofenPzoprotocolClansControlMapResponse(arr, offset)
            // The list element type also has an id, so a point record can be sent on its own as
            // well as inside ControlMapResponse.
            105.toShort() -> fromBinComBelvofenPzoprotocolClansControlMapResponsePointInfo(arr, offset)
            106.toShort() -> fromBinComBelvofenPzoprotocolClansCreateNewClanRequest(arr, offset)
            107.toShort() -> fromBinComBelvofenPzoprotocolClansCreateNewClanResponse(arr, offset)
            108.toShort() -> fromBinComBelvofenPzoprotocolClansEndControlPointWarResponse(arr, offset)
            109.toShort() -> fromBinComBelvofenPzoprotocolClansGetClanInfoRequest(arr, offset)
            110.toShort() -> fromBinComBelvofenPzoprotocolClansGetClanInfoResponse(arr, offset)
            111.toShort() -> fromBinComBelvofenPzoprotocolClansGetClanNamesRequest(arr, offset)
            112.toShort() -> fromBinComBelvofenPzoprotocolClansGetClanNamesResponse(arr, offset)
            113.toShort() -> fromBinComBelvofenPzoprotocolClansKickFromClanRequest(arr, offset)
            114.toShort() -> fromBinComBelvofenPzoprotocolClansKickFromClanResponse(arr, offset)
            115.toShort() -> fromBinComBelvofenPzoprotocolClansLeaveClanRequest(arr, offset)
            116.toShort() -> fromBinComBelvofenPzoprotocolClansLeaveClanResponse(arr, offset)
            117.toShort() -> fromBinComBelvofenPzoprotocolClansRejectRequestToClanRequest(arr, offset)
            118.toShort() -> fromBinComBelvofenPzoprotocolClansRequestToJoinClanRequest(arr, offset)
            // Events, ids 150 to 157.
            150.toShort() -> fromBinComBelvofenPzoprotocolEventsMapObjectDamagedResponse(arr, offset)
            151.toShort() -> fromBinComBelvofenPzoprotocolEventsPlayerRemoveItemsResponse(arr, offset)
            152.toShort() -> fromBinComBelvofenPzoprotocolEventsSoonVibrosResponse(arr, offset)
            153.toShort() -> fromBinComBelvofenPzoprotocolEventsSoonVibrosSkillResponse(arr, offset)
            154.toShort() -> fromBinComBelvofenPzoprotocolEventsVibrosInfoResponse(arr, offset)
            155.toShort() -> fromBinComBelvofenPzoprotocolEventsEmissionStateResponse(arr, offset)
            156.toShort() -> fromBinComBelvofenPzoprotocolEventsShootObstacleHitResponse(arr, offset)
            157.toShort() -> fromBinComBelvofenPzoprotocolEventsShootMissResponse(arr, offset)
            // Exchange, ids 200 to 214.
            200.toShort() -> fromBinComBelvofenPzoprotocolExchangeDiscardExchangeRequest(arr, offset)
            201.toShort() -> fromBinComBelvofenPzoprotocolExchangeDiscardExchangeResponse(arr, offset)
            202.toShort() -> fromBinComBelvofenPzoprotocolExchangeDismissExchangeRequest(arr, offset)
            203.toShort() -> fromBinComBelvofenPzoprotocolExchangeDismissExchangeResponse(arr, offset)
            204.toShort() -> fromBinComBelvofenPzoprotocolExchangeExchangeItemsUpdateRequest(arr, offset)
            205.toShort() -> fromBinComBelvofenPzoprotocolExchangeExchangeItemsUpdateResponse(arr, offset)
            206.toShort() -> fromBinComBelvofenPzoprotocolExchangeExchangeReadyRequest(arr, offset)
            207.toShort() -> fromBinComBelvofenPzoprotocolExchangeExchangeReadyResponse(arr, offset)
            208.toShort() -> fromBinComBelvofenPzoprotocolExchangeNewExchangeRequest(arr, offset)
            209.toShort() -> fromBinComBelvofenPzoprotocolExchangeNewExchangeResponse(arr, offset)
            210.toShort() -> fromBinComBelvofenPzoprotocolExchangeSubmitExchangeRequest(arr, offset)
            211.toShort() -> fromBinComBelvofenPzoprotocolExchangeSubmitExchangeRequestResponse(arr, offset)
            212.toShort() -> fromBinComBelvofenPzoprotocolExchangeSubmitExchangeResponse(arr, offset)
            213.toShort() -> fromBinComBelvofenPzoprotocolExchangeExchangeUnreadyRequest(arr, offset)
            214.toShort() -> fromBinComBelvofenPzoprotocolExchangeExchangeUnreadyResponse(arr, offset)
            // Items and stash share ids 250 to 282. Stash readers sit inside the item range, at
            // 270 to 276.
            250.toShort() -> fromBinComBelvofenPzoprotocolItemsBuyItemRequest(arr, offset)
            251.toShort() -> fromBinComBelvofenPzoprotocolItemsBuyItemResponse(arr, offset)
            252.toShort() -> fromBinComBelvofenPzoprotocolItemsDropItemRequest(arr, offset)
            253.toShort() -> fromBinComBelvofenPzoprotocolItemsDropItemResponse(arr, offset)
            // Empty field and item ids matter for inventory slots, which are decoded through this
            // table.
            254.toShort() -> fromBinComBelvofenPzoprotocolItemsEmptyField(arr, offset)
            255.toShort() -> fromBinComBelvofenPzoprotocolItemsInventory(arr, offset)
            256.toShort() -> fromBinComBelvofenPzoprotocolItemsItem(arr, offset)
            257.toShort() -> fromBinComBelvofenPzoprotocolItemsRefreshBulletsResponse(arr, offset)
            258.toShort() -> fromBinComBelvofenPzoprotocolItemsRefreshMoneyResponse(arr, offset)
            259.toShort() -> fromBinComBelvofenPzoprotocolItemsSellItemRequest(arr, offset)
            260.toShort() -> fromBinComBelvofenPzoprotocolItemsSyncInventoryResponse(arr, offset)
            261.toShort() -> fromBinComBelvofenPzoprotocolItemsTakeOffItemRequest(arr, offset)
            262.toShort() -> fromBinComBelvofenPzoprotocolItemsUpItemRequest(arr, offset)
            263.toShort() -> fromBinComBelvofenPzoprotocolItemsUpItemResponse(arr, offset)
            264.toShort() -> fromBinComBelvofenPzoprotocolItemsUseItemToAnotherRequest(arr, offset)
            265.toShort() -> fromBinComBelvofenPzoprotocolItemsUseItemToHimselfRequest(arr, offset)
            266.toShort() -> fromBinComBelvofenPzoprotocolItemsWearItemRequest(arr, offset)
            267.toShort() -> fromBinComBelvofenPzoprotocolItemsBuyRepaItemRequest(arr, offset)
            268.toShort() -> fromBinComBelvofenPzoprotocolItemsBuyRepaItemResponse(arr, offset)
            269.toShort() -> fromBinComBelvofenPzoprotocolItemsArtifactSynthesisRequest(arr, offset)
            270.toShort() -> fromBinComBelvofenPzoprotocolStashOpenStashRequest(arr, offset)
            271.toShort() -> fromBinComBelvofenPzoprotocolStashPutToStashRequest(arr, offset)
            272.toShort() -> fromBinComBelvofenPzoprotocolStashTakeFromStashRequest(arr, offset)
            273.toShort() -> fromBinComBelvofenPzoprotocolStashSyncStashResponse(arr, offset)
            274.toShort() -> fromBinComBelvofenPzoprotocolStashOpenWorldStashRequest(arr, offset)
            275.toShort() -> fromBinComBelvofenPzoprotocolStashTakeFromWorldStashRequest(arr, offset)
            276.toShort() -> fromBinComBelvofenPzoprotocolStashSyncWorldStashResponse(arr, offset)
            277.toShort() -> fromBinComBelvofenPzoprotocolItemsArtifactSynthesisResponse(arr, offset)
            278.toShort() -> fromBinComBelvofenPzoprotocolItemsArtifactChargeRequest(arr, offset)
            279.toShort() -> fromBinComBelvofenPzoprotocolItemsArtifactChargeResponse(arr, offset)
            280.toShort() -> fromBinComBelvofenPzoprotocolItemsSplitItemRequest(arr, offset)
            281.toShort() -> fromBinComBelvofenPzoprotocolItemsSplitItemResponse(arr, offset)
            282.toShort() -> fromBinComBelvofenPzoprotocolItemsRefreshArmorDurResponse(arr, offset)
            // Movement, ids 300 to 311. Id 310 is not mapped.
            300.toShort() -> fromBinComBelvofenPzoprotocolMovesAttackBeginRequest(arr, offset)
            301.toShort() -> fromBinComBelvofenPzoprotocolMovesAttackEndRequest(arr, offset)
            302.toShort() -> fromBinComBelvofenPzoprotocolMovesDropBoltBeginRequest(arr, offset)
            303.toShort() -> fromBinComBelvofenPzoprotocolMovesDropBoltEndRequest(arr, offset)
            304.toShort() -> fromBinComBelvofenPzoprotocolMovesGoToMapRequest(arr, offset)
            305.toShort() -> fromBinComBelvofenPzoprotocolMovesIdleRequest(arr, offset)
            306.toShort() -> fromBinComBelvofenPzoprotocolMovesMoveRequest(arr, offset)
            307.toShort() -> fromBinComBelvofenPzoprotocolMovesReloadRequest(arr, offset)
            308.toShort() -> fromBinComBelvofenPzoprotocolMovesShootResponse(arr, offset)
            309.toShort() -> fromBinComBelvofenPzoprotocolMovesSitRequest(arr, offset)
            311.toShort() -> fromBinComBelvofenPzoprotocolMovesShootAtTargetRequest(arr, offset)
            // Squad, ids 320 to 327.
            320.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadInviteRequest(arr, offset)
            321.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadInviteResponse(arr, offset)
            322.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadInviteAcceptRequest(arr, offset)
            323.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadInviteDeclineRequest(arr, offset)
            324.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadLeaveRequest(arr, offset)
            325.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadStateResponse(arr, offset)
            326.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadErrorResponse(arr, offset)
            327.toShort() -> fromBinComBelvofenPzoprotocolSquadSquadKickRequest(arr, offset)
            // Postal messages use ids 350 to 354 and continue at 366 to 374, with quests at 360 to
            // 365 in between.
            350.toShort() -> fromBinComBelvofenPzoprotocolPostalMessageToPlayerRequest(arr, offset)
            351.toShort() -> fromBinComBelvofenPzoprotocolPostalMessageToPlayerResponse(arr, offset)
            352.toShort() -> fromBinComBelvofenPzoprotocolPostalNewMessageResponse(arr, offset)
            353.toShort() -> fromBinComBelvofenPzoprotocolPostalPrivateMessageResponse(arr, offset)
            // The element type of PrivateMessageResponse is also decodable on its own.
            354.toShort() -> fromBinComBelvofenPzoprotocolPostalPrivateMessageResponseMessage(arr, offset)
            360.toShort() -> fromBinComBelvofenPzoprotocolQuestsEndQuestRequest(arr, offset)
            361.toShort() -> fromBinComBelvofenPzoprotocolQuestsEndQuestResponse(arr, offset)
            362.toShort() -> fromBinComBelvofenPzoprotocolQuestsStartQuestRequest(arr, offset)
            363.toShort() -> fromBinComBelvofenPzoprotocolQuestsStartQuestResponse(arr, offset)
            364.toShort() -> fromBinComBelvofenPzoprotocolQuestsAbandonQuestRequest(arr, offset)
            365.toShort() -> fromBinComBelvofenPzoprotocolQuestsAbandonQuestResponse(arr, offset)
            366.toShort() -> fromBinComBelvofenPzoprotocolPostalGetMailboxRequest(arr, offset)
            367.toShort() -> fromBinComBelvofenPzoprotocolPostalGetMailboxResponse(arr, offset)
            // The mailbox entry element can also be decoded standalone.
            368.toShort() -> fromBinComBelvofenPzoprotocolPostalGetMailboxResponseEntry(arr, offset)
            369.toShort() -> fromBinComBelvofenPzoprotocolPostalClaimMailRequest(arr, offset)
            370.toShort() -> fromBinComBelvofenPzoprotocolPostalClaimMailResponse(arr, offset)
            371.toShort() -> fromBinComBelvofenPzoprotocolPostalDeleteMailRequest(arr, offset)
            372.toShort() -> fromBinComBelvofenPzoprotocolPostalDeleteMailResponse(arr, offset)
            373.toShort() -> fromBinComBelvofenPzoprotocolPostalMarkMailReadRequest(arr, offset)
            374.toShort() -> fromBinComBelvofenPzoprotocolPostalMarkMailReadResponse(arr, offset)
            // Skills, ids 400 and 401.
            400.toShort() -> fromBinComBelvofenPzoprotocolSkillsLearnSkillRequest(arr, offset)
            401.toShort() -> fromBinComBelvofenPzoprotocolSkillsLearnSkillResponse(arr, offset)
            // State messages, ids 450 to 458. The field types here are what SyncFields and
            // NewObject readers usually encounter in their nested lists.
            450.toShort() -> fromBinComBelvofenPzoprotocolStatesDoubleField(arr, offset)
            451.toShort() -> fromBinComBelvofenPzoprotocolStatesFloatField(arr, offset)
            452.toShort() -> fromBinComBelvofenPzoprotocolStatesIntField(arr, offset)
            453.toShort() -> fromBinComBelvofenPzoprotocolStatesNewObjectResponse(arr, offset)
            454.toShort() -> fromBinComBelvofenPzoprotocolStatesRemoveObjectFromMapResponse(arr, offset)
            455.toShort() -> fromBinComBelvofenPzoprotocolStatesStringField(arr, offset)
            456.toShort() -> fromBinComBelvofenPzoprotocolStatesSwitchMapResponse(arr, offset)
            457.toShort() -> fromBinComBelvofenPzoprotocolStatesSyncFieldsResponse(arr, offset)
            458.toShort() -> fromBinComBelvofenPzoprotocolStatesTeleportStateResponse(arr, offset)
            // Connection and general messages, ids 500 to 539.
            500.toShort() -> fromBinComBelvofenPzoprotocolConnectRequest(arr, offset)
            501.toShort() -> fromBinComBelvofenPzoprotocolConnectResponse(arr, offset)
            502.toShort() -> fromBinComBelvofenPzoprotocolCrashReportRequest(arr, offset)
            503.toShort() -> fromBinComBelvofenPzoprotocolDisconnectRequest(arr, offset)
            504.toShort() -> fromBinComBelvofenPzoprotocolErrorResponse(arr, offset)
            505.toShort() -> fromBinComBelvofenPzoprotocolGetHeroDataRequest(arr, offset)
            506.toShort() -> fromBinComBelvofenPzoprotocolGetHeroDataResponse(arr, offset)
            507.toShort() -> fromBinComBelvofenPzoprotocolTimeResponse(arr, offset)
            508.toShort() -> fromBinComBelvofenPzoprotocolWeatherStateResponse(arr, offset)
            // The hero quest element is also decodable on its own.
            509.toShort() -> fromBinComBelvofenPzoprotocolGetHeroDataResponseQuest(arr, offset)
            510.toShort() -> fromBinComBelvofenPzoprotocolPingRequest(arr, offset)
            511.toShort() -> fromBinComBelvofenPzoprotocolPongResponse(arr, offset)
            512.toShort() -> fromBinComBelvofenPzoprotocolGetPlayerInfoRequest(arr, offset)
            513.toShort() -> fromBinComBelvofenPzoprotocolGetPlayerInfoResponse(arr, offset)
            514.toShort() -> fromBinComBelvofenPzoprotocolLoginBannedResponse(arr, offset)
            515.toShort() -> fromBinComBelvofenPzoprotocolAdminPanelRequest(arr, offset)
            516.toShort() -> fromBinComBelvofenPzoprotocolAdminPanelResponse(arr, offset)
            520.toShort() -> fromBinComBelvofenPzoprotocolDonateBuyRequest(arr, offset)
            521.toShort() -> fromBinComBelvofenPzoprotocolDonateBuyResponse(arr, offset)
            // Id 528 maps to the version mismatch message. Nothing is mapped at 522 to 527.
            528.toShort() -> fromBinComBelvofenPzoprotocolConnectVersionMismatch(arr, offset)
            530.toShort() -> fromBinComBelvofenPzoprotocolRewardsBlessingPickRequest(arr, offset)
            531.toShort() -> fromBinComBelvofenPzoprotocolRewardsBlessingPickResponse(arr, offset)
            532.toShort() -> fromBinComBelvofenPzoprotocolRewardsLevelRewardClaimRequest(arr, offset)
            533.toShort() -> fromBinComBelvofenPzoprotocolRewardsLevelRewardClaimResponse(arr, offset)
            534.toShort() -> fromBinComBelvofenPzoprotocolRewardsTechRepairRequest(arr, offset)
            535.toShort() -> fromBinComBelvofenPzoprotocolRewardsTechRepairResponse(arr, offset)
            536.toShort() -> fromBinComBelvofenPzoprotocolRewardsDeadDecisionRequest(arr, offset)
            537.toShort() -> fromBinComBelvofenPzoprotocolRewardsDeadDecisionResponse(arr, offset)
            538.toShort() -> fromBinComBelvofenPzoprotocolRewardsRevivePlayerRequest(arr, offset)
            539.toShort() -> fromBinComBelvofenPzoprotocolRewardsRevivePlayerResponse(arr, offset)
            // The wrapper ids 600 and 601 recurse into decode for their inner message.
            600.toShort() -> fromBinComBelvofenPzoprotocolRequestWithID(arr, offset)
            601.toShort() -> fromBinComBelvofenPzoprotocolResponseWithID(arr, offset)
            // Weapon modify and workbench restore live at 602 to 605, outside the item range.
            602.toShort() -> fromBinComBelvofenPzoprotocolItemsWeaponModifyRequest(arr, offset)
            603.toShort() -> fromBinComBelvofenPzoprotocolItemsWeaponModifyResponse(arr, offset)
            604.toShort() -> fromBinComBelvofenPzoprotocolItemsWorkbenchRestoreRequest(arr, offset)
            605.toShort() -> fromBinComBelvofenPzoprotocolItemsWorkbenchRestoreResponse(arr, offset)
            else -> throw Exception("Message not found")
        }
        // The reader's result is returned as BincoInterface. The counter now marks where any
        // following bytes in arr begin; decode does not check that the array was fully read.
        return obj
    }
}
