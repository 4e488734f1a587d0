package clasp.prefs

import android.content.Context
import android.content.SharedPreferences

object ScreenSdkIdStore {

    private const val PREFERENCES_NAME = "clasp_local_preferences"
    private const val KEY_SCREEN_SDK_ID = "key_screen_sdk_id"

    /**
     * Stays null until init runs, so every read and write before init is a silent no-op and
     * getSdkId returns null.
     */
    private var prefs: SharedPreferences? = null

    private var editor: SharedPreferences.Editor? = null


    /**
     * Initializes the store with a context.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // One editor is created here and reused for every save.
        prefs?.let { editor = it.edit() }
    }

    /**
     * Save the sdkID
     * @param sdkId - The SDK ID of the client
     */
    fun saveSdkId(sdkId: String) {
        // commit writes synchronously and blocks the calling thread until the value is on disk.
        editor?.putString(KEY_SCREEN_SDK_ID, sdkId)?.commit()
    }

    /**
     * Get the sdkId saved in preferences
     */
    fun getSdkId(): String? {
        return prefs?.getString(KEY_SCREEN_SDK_ID, null)
    }
}
