package com.prireza.android.Popit.billing;

import com.prireza.android.Popit.constants.Constants;

/**
 * An entry in our catalog. Each entry corresponds to a single product that the
 * application can purchase.
 */
public class CatalogEntry {

    public String sku;
    public int nameId;
    public Constants.Managed managed;

    public CatalogEntry(String sku, int nameId, Constants.Managed managed) {
        this.sku = sku;
        this.nameId = nameId;
        this.managed = managed;
    }


}
