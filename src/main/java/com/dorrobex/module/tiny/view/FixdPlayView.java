package com.dorrobex.module.tiny.view;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ox.player.exo.ExoMediaPlayerFactory;
import com.ox.player.exo.player.PlayerFactory;

/**
 * The module's coreType 0 fixed player: FixzPlayView's list, ads, components and controls on the
 * Exo player.
 */
public class FixdPlayView extends FixzPlayView {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public FixdPlayView(@NonNull Context context) {
        super(context);
        // Set as soon as the view is built, before any play, so every item here plays on the Exo
        // player. The raw cast is why the unchecked warnings are suppressed.
        setPlayerFactory((PlayerFactory) ExoMediaPlayerFactory.create());
    }
}
