// Stand-in for the Laya engine's ConchJNI (a whole game engine, not rebuilt here): instead of
// running each script in the game's JavaScript, it writes it to the log.
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {

    public static void RunJS(String script) {
        Log.i("ConchJNI", script);
    }
}
