/*
 * Empty event hooks: both static methods accept their arguments and return without using them.
 */
package jp.co.quavilix.xeapp;

public class FoxSupport
{
    // 何もしない
    public static void sendPurchaseEvent(int price, String productId, double value)
    {
    }

    // 何もしない
    public static void sendAddToCartEvent(int price, String productId)
    {
    }
}
