/*
 * Keeps the game's per-level score list and the privacy-policy acceptance flag in the default
 * shared preferences. Scores are written as a JSON array whose elements are Gson-encoded strings
 * of GameLevelScoreHolder. They are read back by undoing both layers in reverse.
 */
package se.valvifen.cellatlas.util

import android.content.Context

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONException

import se.valvifen.cellatlas.model.CellAtlasModel

object PreferenceUtils {
    private const val PREF_GAME_LEVEL_SCORES: String = "gameLevelScore"
    private const val PREF_READ_PRIVACY_POLICY: String = "privacyPolicy"

    data class GameLevelScoreHolder constructor(val timeScore: Long, val model: CellAtlasModel)

    @JvmStatic
    fun saveLevelHighScore(context: Context, list: List<PreferenceUtils.GameLevelScoreHolder>) {
        val gson = Gson()
        val array = JSONArray()
        for (scoreHolder in list) {
            // Each element is itself a JSON string, so the stored array holds strings rather than
            // objects; an empty list stores "[]".
            array.put(gson.toJson(scoreHolder))
        }

        /**
         * The whole stored list is replaced, and commit writes synchronously on the calling
         * thread.
         */
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_GAME_LEVEL_SCORES, array.toString()).commit()
    }

    @JvmStatic
    fun getLevelHighScores(context: Context):List<GameLevelScoreHolder> {
        val result = mutableListOf<GameLevelScoreHolder>()
        try {
            val gson = Gson()

            val jsonString = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_GAME_LEVEL_SCORES, null)
            // When no scores have been saved, the method returns an empty list.
            if (jsonString != null) {
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    val levelScore = gson.fromJson(jsonArray.getString(i), GameLevelScoreHolder::class.java)
                    result += levelScore
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return result
    }
    
    @JvmStatic
    fun hasReadPrivacyPolicy(context: Context): Boolean{
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_READ_PRIVACY_POLICY, false)
    }

    @JvmStatic
    fun setReadPrivacyPolicy(context: Context): Unit{
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = pref.edit()
        edit.putBoolean(PREF_READ_PRIVACY_POLICY, true)
        // apply writes asynchronously, and the flag is only ever set to true here.
        edit.apply()
    }
}
