/*
 * Base for factories that build a player of type P from a Context.
 */
package com.ox.player.exo.player;

import android.content.Context;

public abstract class PlayerFactory<P extends AbstractPlayer> {
    public abstract P createPlayer(Context context);
}
