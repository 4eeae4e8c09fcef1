/*
 * Helpers for the SNS posting code. Two lookups map a file path to a MediaStore image content URI
 * on the external or internal volume and return null on any failure instead of throwing. Two
 * builders scan apps that accept a plain-text ACTION_SEND and make one targeted intent per package
 * in the Twitter or LINE allow-set. Each set holds one package name, so each builder's list has
 * zero or one intent.
 */
package jp.co.quavilix.xeapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SNS関係ユーティリティ
 */
public final class SnsUtils {

    // インスタンス化させない
    private SnsUtils() {}

    /** ログ出力用 */
    private static final String TAG = "SnsUtils";

    /** ローカルログ出力 */
    private static final boolean LOCAL_LOG = false;

    // ShareIntent取得で使うアプリ一覧(Twitter)
    private static final Set<String> sTwitterApps =
            new HashSet<String>(Arrays.asList(
                    "com.twitter.android"
            ));
    // ShareIntent取得で使うアプリ一覧(LINE)
    private static final Set<String> sLineApps =
            new HashSet<String>(Arrays.asList(
                    "jp.naver.line.android"
            ));


    /**
     * コンテントプロバイダを介して指定パスのファイルを参照可能な
     * Uriを取得する。(外部ストレージ)
     * @param context コンテキスト
     * @param imagePath ファイルパス
     * @return imagePathに相当するUri(存在する場合)。(存在しなければnull)
     */
    public static Uri createExternalImageUri(Context context, String imagePath) {
        Uri imageUri;
        // External-volume image table; the _ID found below is appended to this base.
        Uri baseUri   = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media._ID };
        String[] selectionArgs = { imagePath };

        // コンテントプロバイダに接続する。
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            // The path is bound as a LIKE pattern, so % and _ in it act as wildcards and several
            // rows can match. With no sort order, the first row returned decides the result.
            c = contentResolver.query(
                            baseUri, projection,
                            MediaStore.Images.Media.DATA + " LIKE ?",
                            selectionArgs,
                            null);

            // カーソルが取得できる必要がある。一つも取得できない場合は
            // 存在しないファイル。異常ファイル。
            c.moveToFirst();

            // On an empty cursor moveToFirst returns false and getLong throws; a null cursor
            // throws at moveToFirst. Both cases land in the catch and give null.
            long columnId = c.getLong(c.getColumnIndex(
                                        MediaStore.Images.Media._ID));
            c.close();

            // 指定パスのファイルに対するUriを作成。
            imageUri = Uri.parse(baseUri.toString() + "/" + columnId);
        } catch (Exception e) {
            // Closes the cursor when the failure came after query returned one.
            if (c != null) {
                c.close();
            }
            imageUri = null;
        }
        return imageUri;
    }

    /**
     * コンテントプロバイダを介して指定パスのファイルを参照可能な
     * Uriを取得する。(内部ストレージ)
     * @param context コンテキスト
     * @param imagePath ファイルパス
     * @return imagePathに相当するUri(存在する場合)。(存在しなければnull)
     */
    public static Uri createInternalImageUri(Context context, String imagePath) {
        Uri imageUri;
        // Same lookup as createExternalImageUri but against the internal-volume table, so the same
        // path can give a different id or null.
        Uri baseUri   = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Images.Media._ID };
        String[] selectionArgs = { imagePath };

        // コンテントプロバイダに接続する。
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        try {
            c = contentResolver.query(
                            baseUri, projection,
                            MediaStore.Images.Media.DATA + " LIKE ?",
                            selectionArgs,
                            null);

            // カーソルが取得できる必要がある。一つも取得できない場合は
            // 存在しないファイル。異常ファイル。
            c.moveToFirst();

            long columnId = c.getLong(c.getColumnIndex(
                                        MediaStore.Images.Media._ID));
            c.close();

            // 指定パスのファイルに対するUriを作成。
            imageUri = Uri.parse(baseUri.toString() + "/" + columnId);
        } catch (Exception e) {
            if (c != null) {
                c.close();
            }
            imageUri = null;
        }
        return imageUri;
    }

    /**
     * Twitter投稿分のアプリケーションIntent取得
     * @param context コンテキスト
     * @param message メッセージ
     * @param uri 画像Uri
     * @return Twitter投稿が可能なアプリのIntent一覧(Twitterのみ)
     */
    public static List<Intent> createTwitterAppIntents(
                                    Context context, String message, Uri uri) {
        List<Intent> result = new ArrayList<Intent>();

        // queryIntentActivities can list several activities from one package; only the first is
        // considered, so each package yields at most one intent.
        List<String> existPackages = new ArrayList<String>();

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // テキスト送信のintent-filterを持ったアクティビティが対象
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;

            if (existPackages.contains(packageName)) {
                continue;
            }
            existPackages.add(packageName);

            // 存在するパッケージの中からTwitterのものを探す
            if (sTwitterApps.contains(packageName)) {
                // The targeted intent carries the message as both subject and text and the given
                // uri as the stream.
                Intent target = new Intent(Intent.ACTION_SEND);
                target.setType("image/*");
                target.putExtra(Intent.EXTRA_SUBJECT, message);
                target.putExtra(Intent.EXTRA_TEXT, message);
                target.putExtra(Intent.EXTRA_STREAM, uri);
                // setPackage limits the intent to this one app, so it cannot resolve to any other
                // package.
                target.setPackage(packageName);
                result.add(target);
            }
        }
        // Empty when no allowed package is installed or matches the text filter; both post methods
        // check isEmpty before building a chooser.
        return result;
    }

    /**
     * Line投稿分のアプリケーションIntent取得
     * @param context コンテキスト
     * @param message メッセージ
     * @param imagePath 画像ファイルPath
     * @return Line投稿が可能なアプリのIntent一覧(LINEのみ)
     */
    public static List<Intent> createLineAppIntents(
            Context context, String message, String imagePath) {
        List<Intent> result = new ArrayList<Intent>();

        // Tracks packages already seen, as in createTwitterAppIntents.
        List<String> existPackages = new ArrayList<String>();

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // テキスト送信のintent-filterを持ったアクティビティが対象
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;

            if (existPackages.contains(packageName)) {
                continue;
            }
            existPackages.add(packageName);

            // 存在するパッケージの中からLineのものを探す
            if (sLineApps.contains(packageName)) {
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setType("image/*");

                // imagePath must not be null because equals is called on it. An empty imagePath selects the
                // text URI. The message is encoded; the path is appended as it is, so '#' or '?'
                // in it changes how the URI parses.
                if (imagePath.equals("")) {
                    // テキストのみ
                    target.setData(Uri.parse("line://msg/text/" + Uri.encode(message)));
                }
                else {
                    // 画像のみ
                    target.setData(Uri.parse("line://msg/image/" + imagePath));
                }
                // This restricts the VIEW intent to the LINE package itself.
                target.setPackage(packageName);
                result.add(target);
            }
        }
        // Empty when LINE is not installed or does not accept a plain-text send.
        return result;
    }
}
