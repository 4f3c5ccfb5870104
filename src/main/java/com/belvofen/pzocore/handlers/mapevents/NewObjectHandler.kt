/*
 * Turns server responses announcing new objects into client map objects and queues them for
 * adding. process ignores anything that is not a NewObjectResponseBin, then switches on the
 * response's type string. Each branch runs inside gameState.contextCall, builds the matching
 * MapObject from the response id and its fields decoded with toMap, and passes it to
 * gameState.remoteObjectProcessor.queueAdd. Most branches first look up a PzoObject resource by
 * key in gameState.dynamicObjects and drop the object without any message when that key is
 * missing. Branches that call addRemote also set nonce to -1, while the others queue the object
 * with the nonce it was built with.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.mapobjects.Bolt
import com.belvofen.pzocore.mapobjects.Bonfire
import com.belvofen.pzocore.mapobjects.BonfireWithBoar
import com.belvofen.pzocore.mapobjects.Korobka
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.StashBox
import com.belvofen.pzocore.mapobjects.anomalies.Electra1
import com.belvofen.pzocore.mapobjects.anomalies.Electra2
import com.belvofen.pzocore.mapobjects.anomalies.ElectraMove
import com.belvofen.pzocore.mapobjects.anomalies.Fire1
import com.belvofen.pzocore.mapobjects.anomalies.KisOblako
import com.belvofen.pzocore.mapobjects.anomalies.Lipuchka
import com.belvofen.pzocore.mapobjects.anomalies.Luzha1
import com.belvofen.pzocore.mapobjects.anomalies.Radiation
import com.belvofen.pzocore.mapobjects.anomalies.Impuls
import com.belvofen.pzocore.mapobjects.anomalies.Impuls2
import com.belvofen.pzocore.mapobjects.units.Bandit
import com.belvofen.pzocore.mapobjects.units.BossKaban
import com.belvofen.pzocore.mapobjects.units.Dog
import com.belvofen.pzocore.mapobjects.units.Friger
import com.belvofen.pzocore.mapobjects.units.Kaban
import com.belvofen.pzocore.mapobjects.units.Npc
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.mapobjects.units.Zombi
import com.belvofen.pzocore.mapobjects.ArtifactSignal
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzocore.utils.toMap
import com.belvofen.pzoprotocol.states.NewObjectResponseBin
import com.belvofen.pzoresources.PzoObject

/**
 * Every branch reads dynamicObjects, contextCall and remoteObjectProcessor from the one GameState
 * passed in here.
 */
class NewObjectHandler(val gameState: GameState) : ResponseHandler {

  /**
   * Flag a remote-spawned map object (nonce = -1) and queue it for adding.
   */
  private fun addRemote(obj: MapObject) {
    obj.nonce = -1
    // The nonce is set before queueAdd, so the object is already flagged as remote when the
    // processor receives it.
    gameState.remoteObjectProcessor.queueAdd(obj)
  }

  override fun process(response: BincoInterface) {
    // Other BincoInterface responses return here with no effect.
    if (response !is NewObjectResponseBin) return

    // The when has no else branch, so an unlisted type string creates nothing. Some labels differ
    // from their class names: "Impulse" builds Impuls, "Korob" builds Korobka, "Stash" builds
    // StashBox and "DvigElectra1" builds ElectraMove.
    when (response.type) {
      "Luzha1" -> {
        // return@contextCall leaves only this lambda, not process, so an abort in one branch never
        // affects later responses.
        gameState.contextCall {
          // The safe cast makes a missing key and a value that is not a PzoObject behave the same
          // way: the puddle is not created.
          val luzhaPzoObj = gameState.dynamicObjects["ano_luzha"] as? PzoObject ?: return@contextCall
          val luzha1 = Luzha1(response.id, response.fields.toMap(), luzhaPzoObj)
          addRemote(luzha1)
        }
      }

      "DvigElectra1" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["ano_electra_move"] as? PzoObject ?: return@contextCall
          val electraMove = ElectraMove(response.id, response.fields.toMap(), pzoObj)
          addRemote(electraMove)
        }
      }

      "Player" -> {
        gameState.contextCall {
          // This branch looks up no resource, so a "Player" response always leads to a queued
          // object.
          val player = Player(response.id, response.fields.toMap(), gameState)
          addRemote(player)
        }
      }

      "BonfireWithBoar" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["obj_bonfire_boar"] as? PzoObject ?: return@contextCall
          val bonfire = BonfireWithBoar(response.id, response.fields.toMap(), pzoObj)
          // This object is queued directly, so addRemote does not set its nonce to -1.
          gameState.remoteObjectProcessor.queueAdd(bonfire)
        }
      }

      "BossKaban" -> {
        gameState.contextCall {
          val fields = response.fields.toMap()
          // Field 18 is read as a level, and 10 is used when it is absent or not a Number. With 7
          // the key is "kaban_black", with 6 it is "kaban", and with the field missing, 10 gives
          // "kaban_black".
          val level = (fields[18] as? Number)?.toInt() ?: 10
          val objectKey = if (level > 6) "kaban_black" else "kaban"
          // If the chosen skin is not loaded, the plain "kaban" resource is tried. Only when both
          // are missing is the boss dropped.
          val pzoObj = gameState.dynamicObjects[objectKey] as? PzoObject
            ?: (gameState.dynamicObjects["kaban"] as? PzoObject) ?: return@contextCall
          val bossKaban = BossKaban(response.id, fields, pzoObj)
          addRemote(bossKaban)
          // The spawn sound plays only after queuing, because any earlier return skips this line
          // too.
          Sounds.playMobSpawn("kaban")
        }
      }

      "Impuls2" -> {
        gameState.contextCall {
          val fields = response.fields.toMap()
          val posX = (fields[2] as? Number)?.toFloat()
          val posY = (fields[3] as? Number)?.toFloat()

          // The four keys are tried in order, and the first one holding a PzoObject is used.
          val anoImpulse2Obj = (gameState.dynamicObjects["ano_impulse_2"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse2"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse_02"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse2_serv"] as? PzoObject)

          val pzoObj = anoImpulse2Obj ?: return@contextCall
          val impuls2 = Impuls2(response.id, fields, pzoObj)
          addRemote(impuls2)
        }
      }

      "Impulse" -> {
        gameState.contextCall {
          val fields = response.fields.toMap()
          val posX = (fields[2] as? Number)?.toFloat()
          val posY = (fields[3] as? Number)?.toFloat()

          // The last two keys are also in the Impuls2 list. When the first three are absent, an
          // Impuls can be built with the Impuls2 resource.
          val anoImpulseObj = (gameState.dynamicObjects["ano_impulse"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse1"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse_1"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse2"] as? PzoObject)
            ?: (gameState.dynamicObjects["ano_impulse_2"] as? PzoObject)

          val pzoObj = anoImpulseObj ?: return@contextCall
          val impulse = Impuls(response.id, fields, pzoObj)
          addRemote(impulse)
        }
      }

      "SpawnerLootBox" -> {
        gameState.contextCall {
          // This uses the same "obj_korob" resource as the "Korob" branch.
          val pzoObj = gameState.dynamicObjects["obj_korob"] as? PzoObject ?: return@contextCall
          val spawnerLootBox = SpawnerLootBox(response.id, response.fields.toMap(), pzoObj)
          gameState.remoteObjectProcessor.queueAdd(spawnerLootBox)
        }
      }

      "Dog" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["dog"] as? PzoObject ?: return@contextCall
          val dog = Dog(response.id, response.fields.toMap(), pzoObj)
          addRemote(dog)
          // The sound plays only once the dog has been queued.
          Sounds.playMobSpawn("dog")
        }
      }

      "Npc" -> {
        gameState.contextCall {
          // The Npc is built from gameState rather than from this resource. The lookup only
          // decides whether the Npc is created.
          val pzoObj = gameState.dynamicObjects["obj_npc"] as? PzoObject ?: return@contextCall
          val npc = Npc(response.id, response.fields.toMap(), gameState)
          addRemote(npc)
        }
      }

      "Bolt" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["bolt"] as? PzoObject ?: return@contextCall
          val bolt = Bolt(response.id, response.fields.toMap(), pzoObj)
          // A Bolt is queued without addRemote, so its nonce stays as constructed.
          gameState.remoteObjectProcessor.queueAdd(bolt)
        }
      }

      "Electra1" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["ano_electra"] as? PzoObject ?: return@contextCall
          val electra1 = Electra1(response.id, response.fields.toMap(), pzoObj)
          addRemote(electra1)
        }
      }

      "Electra2" -> {
        gameState.contextCall {
          // The key "ano_electra_2" is separate from the "ano_electra" key that Electra1 uses.
          val pzoObj = gameState.dynamicObjects["ano_electra_2"] as? PzoObject ?: return@contextCall
          val electra2 = Electra2(response.id, response.fields.toMap(), pzoObj)
          addRemote(electra2)
        }
      }

      "Fire1" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["ano_fire"] as? PzoObject ?: return@contextCall
          val fire1 = Fire1(response.id, response.fields.toMap(), pzoObj)
          addRemote(fire1)
        }
      }

      "Kaban" -> {
        gameState.contextCall {
          val fields = response.fields.toMap()
          // Unlike BossKaban, the level defaults to 1 here. A Kaban without field 18 therefore
          // gets the "kaban" resource.
          val level = (fields[18] as? Number)?.toInt() ?: 1
          val objectKey = if (level > 6) "kaban_black" else "kaban"
          val pzoObj = gameState.dynamicObjects[objectKey] as? PzoObject
            ?: (gameState.dynamicObjects["kaban"] as? PzoObject) ?: return@contextCall
          val kaban = Kaban(response.id, fields, pzoObj)
          addRemote(kaban)
          Sounds.playMobSpawn("kaban")
        }
      }

      "Korob" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["obj_korob"] as? PzoObject ?: return@contextCall
          val kor = Korobka(response.id, response.fields.toMap(), pzoObj)
          gameState.remoteObjectProcessor.queueAdd(kor)
        }
      }

      "Stash" -> {
        gameState.contextCall {
          val pzoObj =
            (gameState.dynamicObjects["obj_stash"] as? PzoObject)
              ?: (gameState.dynamicObjects["obj_korob"] as? PzoObject) ?: return@contextCall
          val stashBox = StashBox(response.id, response.fields.toMap(), pzoObj)
          gameState.remoteObjectProcessor.queueAdd(stashBox)
        }
      }

      "Zombi" -> {
        gameState.contextCall {
          // The resource key is "zombie", while the spawn sound below uses "zombi".
          val zombiPzoObj = gameState.dynamicObjects["zombie"] as? PzoObject ?: return@contextCall
          val zombi = Zombi(response.id, response.fields.toMap(), zombiPzoObj)
          addRemote(zombi)
          Sounds.playMobSpawn("zombi")
        }
      }

      "Radiation" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["ano_radiation"] as? PzoObject ?: return@contextCall
          val art = Radiation(response.id, response.fields.toMap(), pzoObj)
          // Radiation zones are queued without addRemote, keeping their constructed nonce.
          gameState.remoteObjectProcessor.queueAdd(art)
        }
      }

      "Lipuchka" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["ano_lipuchka"] as? PzoObject ?: return@contextCall
          val lip = Lipuchka(response.id, response.fields.toMap(), pzoObj)
          // Lipuchka is queued directly, like the other area anomalies in this handler except
          // Luzha1, the Electra types and Fire1.
          gameState.remoteObjectProcessor.queueAdd(lip)
        }
      }

      "ArtifactSignal" -> {
        gameState.contextCall {
          val fields = response.fields.toMap()
          val posX = (fields[2] as? Number)?.toFloat()
          val posY = (fields[3] as? Number)?.toFloat()
          val signalPzoObj = gameState.dynamicObjects["unknown_art_signal"] as? PzoObject
          // This is the only branch that does not abort on a missing resource. It prints at most
          // the first 50 keys to help locate the resource, then continues.
          if (signalPzoObj == null) {
            println("CLIENT: unknown_art_signal PzoObject NOT FOUND. keys=${gameState.dynamicObjects.keys.take(50)}")
          }
          // The signal is built without a resource, and obj is attached afterwards only when one
          // was found.
          val signal = ArtifactSignal(response.id, fields)
          if (signalPzoObj != null) {
            signal.obj = signalPzoObj
            // Apply the idle state right away.
            signal.setViewsState("root.idle", true)
          }
          gameState.remoteObjectProcessor.queueAdd(signal)
        }
      }

      "KisOblako" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["ano_acid_cloud"] as? PzoObject ?: return@contextCall
          // The acid cloud needs the "ano_acid_cloud" resource and is queued directly.
          val oblako = KisOblako(response.id, response.fields.toMap(), pzoObj)
          gameState.remoteObjectProcessor.queueAdd(oblako)
        }
      }

      "Bonfire" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["obj_bonfire"] as? PzoObject ?: return@contextCall
          // A plain bonfire uses "obj_bonfire", separate from the "obj_bonfire_boar" key above.
          val bonfire = Bonfire(response.id, response.fields.toMap(), pzoObj)
          gameState.remoteObjectProcessor.queueAdd(bonfire)
        }
      }

      "Bandit" -> {
        gameState.contextCall {
          // Skip until at least one of the bandit skins is loaded.
          val hasSkin =
            gameState.dynamicObjects["player_bandit"] != null ||
            gameState.dynamicObjects["player_seva"] != null ||
            gameState.dynamicObjects["player_pachka"] != null ||
            gameState.dynamicObjects["player_ekza"] != null
          // These checks only test for non-null entries, not that the entries are PzoObjects. Any
          // one of the four keys is enough.
          if (!hasSkin) return@contextCall
          
          // The skin resources only gate creation. The Bandit receives gameState, like Player and
          // Npc.
          val bandit = Bandit(response.id, response.fields.toMap(), gameState)
          addRemote(bandit)
        }
      }

      "Friger" -> {
        gameState.contextCall {
          val pzoObj = gameState.dynamicObjects["friger"] as? PzoObject ?: return@contextCall
          // A Friger needs the "friger" resource and is queued without addRemote, so its nonce is
          // left as constructed.
          val krusa = Friger(response.id, response.fields.toMap(), pzoObj)
          gameState.remoteObjectProcessor.queueAdd(krusa)
        }
      }
    }
  }
}
