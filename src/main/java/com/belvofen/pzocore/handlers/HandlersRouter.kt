/*
 * Dispatches decoded server messages to per-type handlers by their numeric ID. Building a router
 * creates one handler for each supported response type up front, all given the same GameState, and
 * stores them in a read-only map keyed by that response class's BINCO_ID constant. A caller passes
 * any BincoInterface message to route, which reads its bincoId, looks up the matching handler and
 * calls its process method. Each handler receives only the message, so any other context it needs
 * must come from the GameState it was built with. Messages whose ID has no entry are dropped
 * without error, and the same handler objects serve every later message of their type for the
 * router's lifetime.
 */
package com.belvofen.pzocore.handlers

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.clans.AcceptRequestToClanHandler
import com.belvofen.pzocore.handlers.clans.BeginControlPointWarHandler
import com.belvofen.pzocore.handlers.clans.ControlMapHandler
import com.belvofen.pzocore.handlers.clans.CreateNewClanHandler
import com.belvofen.pzocore.handlers.clans.EndControlPointWarHandler
import com.belvofen.pzocore.handlers.clans.GetClanInfoHandler
import com.belvofen.pzocore.handlers.clans.GetClanNamesHandler
import com.belvofen.pzocore.handlers.clans.KickFromClanHandler
import com.belvofen.pzocore.handlers.clans.LeaveClanHandler
import com.belvofen.pzocore.handlers.donate.DonateBuyHandler
import com.belvofen.pzocore.handlers.exchange.DiscardExchangeHandler
import com.belvofen.pzocore.handlers.exchange.DismissExchangeHandler
import com.belvofen.pzocore.handlers.exchange.ExchangeItemsUpdateHandler
import com.belvofen.pzocore.handlers.exchange.ExchangeReadyHandler
import com.belvofen.pzocore.handlers.exchange.ExchangeUnreadyHandler
import com.belvofen.pzocore.handlers.exchange.NewExchangeHandler
import com.belvofen.pzocore.handlers.exchange.SubmitExchangeHandler
import com.belvofen.pzocore.handlers.exchange.SubmitExchangeRequestHandler
import com.belvofen.pzocore.handlers.items.DropItemHandler
import com.belvofen.pzocore.handlers.items.RefreshArmorDurHandler
import com.belvofen.pzocore.handlers.items.RefreshBulletsHandler
import com.belvofen.pzocore.handlers.items.RefreshMoneyHandler
import com.belvofen.pzocore.handlers.items.SyncInventoryHandler
import com.belvofen.pzocore.handlers.items.UpItemHandler
import com.belvofen.pzocore.handlers.mapevents.EmissionStateHandler
import com.belvofen.pzocore.handlers.mapevents.NewObjectHandler
import com.belvofen.pzocore.handlers.mapevents.RemoveObjectFromMapHandler
import com.belvofen.pzocore.handlers.mapevents.SwitchMapHandler
import com.belvofen.pzocore.handlers.mapevents.SyncFieldsHandler
import com.belvofen.pzocore.handlers.mapevents.TimeHandler
import com.belvofen.pzocore.handlers.mapevents.VibrosInfoHandler
import com.belvofen.pzocore.handlers.mapevents.WeatherStateHandler
import com.belvofen.pzocore.handlers.messages.BesideChatMessageHandler
import com.belvofen.pzocore.handlers.messages.ErrorHandler
import com.belvofen.pzocore.handlers.messages.GlobalChatMessageHandler
import com.belvofen.pzocore.handlers.messages.LoginBannedHandler
import com.belvofen.pzocore.handlers.messages.OnWriteChatMessageHandler
import com.belvofen.pzocore.handlers.messages.ShootHandler
import com.belvofen.pzocore.handlers.messages.ShootMissHandler
import com.belvofen.pzocore.handlers.messages.ShootObstacleHitHandler
import com.belvofen.pzocore.handlers.postal.NewMessageResponseHandler
import com.belvofen.pzocore.handlers.quests.StartQuestHandler
import com.belvofen.pzocore.handlers.rewards.BlessingPickHandler
import com.belvofen.pzocore.handlers.rewards.LevelRewardClaimHandler
import com.belvofen.pzocore.handlers.squad.SquadErrorResponseHandler
import com.belvofen.pzocore.handlers.squad.SquadInviteResponseHandler
import com.belvofen.pzocore.handlers.squad.SquadStateResponseHandler
import com.belvofen.pzocore.handlers.stash.SyncStashHandler
import com.belvofen.pzocore.handlers.stash.SyncWorldStashHandler
import com.belvofen.pzoprotocol.DonateBuyResponseBin
import com.belvofen.pzoprotocol.ErrorResponseBin
import com.belvofen.pzoprotocol.GetHeroDataResponseBin
import com.belvofen.pzoprotocol.GetPlayerInfoResponseBin
import com.belvofen.pzoprotocol.LoginBannedResponseBin
import com.belvofen.pzoprotocol.TimeResponseBin
import com.belvofen.pzoprotocol.WeatherStateResponseBin
import com.belvofen.pzoprotocol.chat.BesideChatMessageResponseBin
import com.belvofen.pzoprotocol.chat.GlobalChatMessageResponseBin
import com.belvofen.pzoprotocol.chat.OnWriteChatMessageResponseBin
import com.belvofen.pzoprotocol.clans.AcceptRequestToClanResponseBin
import com.belvofen.pzoprotocol.clans.BeginControlPointWarResponseBin
import com.belvofen.pzoprotocol.clans.ControlMapResponseBin
import com.belvofen.pzoprotocol.clans.CreateNewClanResponseBin
import com.belvofen.pzoprotocol.clans.EndControlPointWarResponseBin
import com.belvofen.pzoprotocol.clans.GetClanInfoResponseBin
import com.belvofen.pzoprotocol.clans.GetClanNamesResponseBin
import com.belvofen.pzoprotocol.clans.KickFromClanResponseBin
import com.belvofen.pzoprotocol.clans.LeaveClanResponseBin
import com.belvofen.pzoprotocol.events.EmissionStateResponseBin
import com.belvofen.pzoprotocol.events.ShootMissResponseBin
import com.belvofen.pzoprotocol.events.ShootObstacleHitResponseBin
import com.belvofen.pzoprotocol.events.VibrosInfoResponseBin
import com.belvofen.pzoprotocol.exchange.DiscardExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.DismissExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeReadyResponseBin
import com.belvofen.pzoprotocol.exchange.ExchangeUnreadyResponseBin
import com.belvofen.pzoprotocol.exchange.NewExchangeResponseBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestResponseBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeResponseBin
import com.belvofen.pzoprotocol.items.DropItemResponseBin
import com.belvofen.pzoprotocol.items.RefreshArmorDurResponseBin
import com.belvofen.pzoprotocol.items.RefreshBulletsResponseBin
import com.belvofen.pzoprotocol.items.RefreshMoneyResponseBin
import com.belvofen.pzoprotocol.items.SyncInventoryResponseBin
import com.belvofen.pzoprotocol.items.UpItemResponseBin
import com.belvofen.pzoprotocol.moves.ShootResponseBin
import com.belvofen.pzoprotocol.postal.NewMessageResponseBin
import com.belvofen.pzoprotocol.quests.StartQuestResponseBin
import com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimResponseBin
import com.belvofen.pzoprotocol.squad.SquadErrorResponseBin
import com.belvofen.pzoprotocol.squad.SquadInviteResponseBin
import com.belvofen.pzoprotocol.squad.SquadStateResponseBin
import com.belvofen.pzoprotocol.stash.SyncStashResponseBin
import com.belvofen.pzoprotocol.stash.SyncWorldStashResponseBin
import com.belvofen.pzoprotocol.states.NewObjectResponseBin
import com.belvofen.pzoprotocol.states.RemoveObjectFromMapResponseBin
import com.belvofen.pzoprotocol.states.SwitchMapResponseBin
import com.belvofen.pzoprotocol.states.SyncFieldsResponseBin

/**
 * The gameState given here is the single instance shared by every handler in the map, and it is
 * also a public property, so code holding the router reaches the same state the handlers work on.
 * Creating a router runs every handler constructor immediately, once, rather than per message, so
 * an exception in any one of them aborts construction of the whole router. GetHeroDataHandler and
 * GetPlayerInfoResponseHandler are used without imports, so they are resolved from this same
 * package.
 */
class HandlersRouter(val gameState: GameState) {

    /**
     * mapOf yields a read-only map that cannot change after construction, so supporting a new
     * message type means adding a pair here with the response class's BINCO_ID and a handler
     * instance, plus the matching imports. Keys must be distinct: if two response types shared an
     * ID, mapOf keeps the value from the last such pair, and the earlier handler would silently
     * never be called. The order of pairs and their grouping by feature have no effect on lookup.
     * The declared value type requires every handler listed to implement ResponseHandler.
     */
    private val registeredHandlers = mapOf<Int, ResponseHandler>(
        AcceptRequestToClanResponseBin.BINCO_ID to AcceptRequestToClanHandler(gameState),
        BeginControlPointWarResponseBin.BINCO_ID to BeginControlPointWarHandler(gameState),
        ControlMapResponseBin.BINCO_ID to ControlMapHandler(gameState),
        CreateNewClanResponseBin.BINCO_ID to CreateNewClanHandler(gameState),
        EndControlPointWarResponseBin.BINCO_ID to EndControlPointWarHandler(gameState),
        GetClanInfoResponseBin.BINCO_ID to GetClanInfoHandler(gameState),
        GetClanNamesResponseBin.BINCO_ID to GetClanNamesHandler(gameState),
        KickFromClanResponseBin.BINCO_ID to KickFromClanHandler(gameState),
        LeaveClanResponseBin.BINCO_ID to LeaveClanHandler(gameState),
        DiscardExchangeResponseBin.BINCO_ID to DiscardExchangeHandler(gameState),
        DismissExchangeResponseBin.BINCO_ID to DismissExchangeHandler(gameState),
        ExchangeItemsUpdateResponseBin.BINCO_ID to ExchangeItemsUpdateHandler(gameState),
        ExchangeReadyResponseBin.BINCO_ID to ExchangeReadyHandler(gameState),
        NewExchangeResponseBin.BINCO_ID to NewExchangeHandler(gameState),
        SubmitExchangeResponseBin.BINCO_ID to SubmitExchangeHandler(gameState),
        SubmitExchangeRequestResponseBin.BINCO_ID to SubmitExchangeRequestHandler(gameState),
        ExchangeUnreadyResponseBin.BINCO_ID to ExchangeUnreadyHandler(gameState),
        SquadInviteResponseBin.BINCO_ID to SquadInviteResponseHandler(gameState),
        SquadStateResponseBin.BINCO_ID to SquadStateResponseHandler(gameState),
        SquadErrorResponseBin.BINCO_ID to SquadErrorResponseHandler(gameState),
        DropItemResponseBin.BINCO_ID to DropItemHandler(gameState),
        RefreshBulletsResponseBin.BINCO_ID to RefreshBulletsHandler(gameState),
        RefreshArmorDurResponseBin.BINCO_ID to RefreshArmorDurHandler(gameState),
        RefreshMoneyResponseBin.BINCO_ID to RefreshMoneyHandler(gameState),
        SyncInventoryResponseBin.BINCO_ID to SyncInventoryHandler(gameState),
        UpItemResponseBin.BINCO_ID to UpItemHandler(gameState),
        NewObjectResponseBin.BINCO_ID to NewObjectHandler(gameState),
        RemoveObjectFromMapResponseBin.BINCO_ID to RemoveObjectFromMapHandler(gameState),
        SwitchMapResponseBin.BINCO_ID to SwitchMapHandler(gameState),
        SyncFieldsResponseBin.BINCO_ID to SyncFieldsHandler(gameState),
        TimeResponseBin.BINCO_ID to TimeHandler(gameState),
        EmissionStateResponseBin.BINCO_ID to EmissionStateHandler(gameState),
        VibrosInfoResponseBin.BINCO_ID to VibrosInfoHandler(gameState),
        WeatherStateResponseBin.BINCO_ID to WeatherStateHandler(gameState),
        NewMessageResponseBin.BINCO_ID to NewMessageResponseHandler(gameState),
        BesideChatMessageResponseBin.BINCO_ID to BesideChatMessageHandler(gameState),
        ErrorResponseBin.BINCO_ID to ErrorHandler(gameState),
        LoginBannedResponseBin.BINCO_ID to LoginBannedHandler(gameState),
        GlobalChatMessageResponseBin.BINCO_ID to GlobalChatMessageHandler(gameState),
        OnWriteChatMessageResponseBin.BINCO_ID to OnWriteChatMessageHandler(gameState),
        ShootResponseBin.BINCO_ID to ShootHandler(gameState),
        ShootObstacleHitResponseBin.BINCO_ID to ShootObstacleHitHandler(gameState),
        ShootMissResponseBin.BINCO_ID to ShootMissHandler(gameState),
        GetHeroDataResponseBin.BINCO_ID to GetHeroDataHandler(gameState),
        GetPlayerInfoResponseBin.BINCO_ID to GetPlayerInfoResponseHandler(gameState),
        SyncStashResponseBin.BINCO_ID to SyncStashHandler(gameState),
        SyncWorldStashResponseBin.BINCO_ID to SyncWorldStashHandler(gameState),
        StartQuestResponseBin.BINCO_ID to StartQuestHandler(gameState),
        DonateBuyResponseBin.BINCO_ID to DonateBuyHandler(gameState),
        BlessingPickResponseBin.BINCO_ID to BlessingPickHandler(gameState),
        LevelRewardClaimResponseBin.BINCO_ID to LevelRewardClaimHandler(gameState),
    )

    /**
     * The router never checks the message's concrete class, only its bincoId, so the handler
     * receives it typed as BincoInterface, and any narrowing to a specific response class happens
     * inside that handler. The handler runs synchronously on the caller's thread before route
     * returns. Because route returns Unit, the caller gets no signal whether any handler ran.
     */
    fun route(message: BincoInterface) {
        // For a message whose bincoId equals TimeResponseBin.BINCO_ID, the lookup returns the
        // TimeHandler built at construction and process runs on it. For an ID with no entry, get
        // returns null and the safe call skips process, so unknown or unsupported messages are
        // ignored with no log or exception. An exception thrown inside process is not caught here
        // and propagates to route's caller.
        registeredHandlers[message.bincoId]?.process(message)
    }
}
