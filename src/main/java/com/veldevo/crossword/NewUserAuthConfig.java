/*
 * Holds Google Play billing constants: a licence key string and the subscription product ID that
 * NewUserAuthManager passes to PBLManager.initialize. The static initialize method has an empty
 * body, so calling it changes nothing.
 */
package com.veldevo.crossword;

import android.app.Activity;

/**
 *
 * 新ユーザー認証用コンフィグ(仮)
 *
 */
public class NewUserAuthConfig {
    /**
     * For Google Play
     */
    //ライセンス
    public static final String Base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjmn6UC04wlZxccvcKAGFkN66HrJNKmz451jw6RYyghHXJ8KeSQ1v3xrKJr1OnqjEjkn9qC845nmbxb9iO9VGCImFCYzgPMedmCt8vachuFm5ZFnAKrvnw9H2pFlHoQ0PhJlRRxQGfWeV9G+4CsbrjfHuT412NrXY+TGjnB495fIgd47ErI7HaFeniP7Smpt95ezF2OVDL3bd3QJCWTNaqVsDWTQsv9fpP4rQC8UStbQdxWPYljahr+RzjeqIG+iEfvMwNij7WoBKtl08mtHQTXlZqjufJa/rIhSZxUXLVokJMutTN2zTu/nhD/qZR6V7PHNkkq6mkHOqv04ze1TQYQIDAQAB";
    //定期購読用商品ID
    public static final String SubscriptionItemName = "crossword_new_subscription_plan_500";

    public static void initialize(Activity activity) {
    }
}
