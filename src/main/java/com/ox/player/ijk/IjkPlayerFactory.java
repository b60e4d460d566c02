/*
 * Gives VideoView a new IjkPlayer for each start. Set it on one view, or as the config's default
 * factory.
 */
package com.ox.player.ijk;

import android.content.Context;

import com.ox.player.exo.player.PlayerFactory;

public class IjkPlayerFactory extends PlayerFactory<IjkPlayer> {

    public static IjkPlayerFactory create() {
        return new IjkPlayerFactory();
    }

    @Override
    public IjkPlayer createPlayer(Context context) {
        // The player creates no engine here; VideoView calls initPlayer next.
        return new IjkPlayer(context);
    }
}
