/*
 * Holds a shared error message text saying queryInventory() must run before purchaseProduct().
 */
package jp.co.zenvanex.iabplugin

object IABConstants {
    const val NOT_QUERY_INVENTORY_ERROR = "queryInventory() must be called before purchaseProduct()."
}
