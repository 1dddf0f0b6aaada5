package com.prireza.android.Popit.constants;

import com.prireza.android.Popit.R;
import com.prireza.android.Popit.billing.CatalogEntry;

public class Constants {

	/**
	 * Whether the store keeps a product per account (managed) or sells it again on each purchase.
	 */
	public enum Managed { MANAGED, UNMANAGED }

	/**
	 * The products sold in the app: CATALOG[0] is the 60 skin points pack.
	 */
	public static final CatalogEntry[] CATALOG = new CatalogEntry[] {
		new CatalogEntry("points60", R.string.points60, Managed.UNMANAGED),
	};

	/**
	 * Screen names in PopitView's skin order, SKIN_DEF (0) to SKIN_FISH (6).
	 */
	public static final String[] SCREEN_NAMES = new String[] {
		"Classic", "Baseball", "Duck Hunt", "Football", "Basketball", "Space", "Aquarium"
	};
}
