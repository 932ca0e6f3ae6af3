package org.zalmerix.trv.zap.Gui;

import javax.swing.UIManager;

/**
 * Réglages d'affichage par défaut sous Windows : police du système dans les menus.
 */
public class Settings {

	private Settings() {
	}

	public static Settings createDefault() {
		// This is a global UIManager default, so it applies to components created after this call.
		UIManager.put("Application.useSystemFontSettings", Boolean.TRUE);
		return new Settings();
	}
}
