/*
 * Holds an item's optional popup settings; toString shows them as ItemConfig(popupConfig=…).
 */
package com.evbetia.player.model.item.config

import com.evbetia.player.model.item.config.popup.PopupConfig

class ItemConfig(var popupConfig: PopupConfig? = null) {
    override fun toString() = "ItemConfig(popupConfig=$popupConfig)"
}
