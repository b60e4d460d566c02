package com.dorrobex.module.tiny.controller;

import android.content.Context;

import com.ox.player.exo.IControlComponent;
import com.ox.player.exo.controller.BaseVideoController;

/**
 * Controller of the slide feed's one shared player. The player moves from page to page, so only
 * the page it was last added to gets the player's reports.
 */
public class SlideFullController extends BaseVideoController {

    public SlideFullController(Context context) {
        super(context);
    }

    @Override
    public void addControlComponent(IControlComponent component, boolean isPrivate) {
        removeAllControlComponent();
        super.addControlComponent(component, isPrivate);
    }
}
