/*
 * Starts share flows from the Unity activity. postTweet and postLINE ask SnsUtils for app-specific
 * intents, wrap them in a chooser on the UI thread and launch it for a result. share and share2
 * build a generic ACTION_SEND intent with a FileProvider image URI. The two post methods share the
 * static fields m_result, m_imagePath and m_sendMessage with the Runnable they post, so a second
 * call made before the first Runnable runs replaces its inputs. The returned boolean only says
 * whether a chooser was started by the time the method returned.
 */
package jp.co.quavilix.xeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class PostSNS {

    // SNSエラー種別
    enum SnsErrorDialogType {
        // Facebook不在
        NotFoundFacebookAPP,
        // Twitter不在
        NotFoundTweetApp,
    }

    /**
     * Request codes passed to startActivityForResult; the activity's onActivityResult can compare
     * against them to tell a Twitter post from a LINE post.
     */
    public static final int REQUEST_TWITTER = 1001;
    public static final int REQUEST_LINE    = 2001;

    // 一時変数
    private static boolean m_result = false;
    /**
     * Inputs from the latest post call, read by the posted Runnable instead of the method
     * parameters.
     */
    private static String m_imagePath = "";
    private static String m_sendMessage = "";

    // twitterポスト
    public static boolean postTweet( final String imagePath, final String sendMessage )
    {
        // 未投稿(失敗)をデフォルトにしておく
        m_result = false;
        m_imagePath = imagePath;
        m_sendMessage = sendMessage;

        // アクティビティを取得
        final Activity currentActivity = UnityPlayer.currentActivity;
        // runOnUiThread runs the Runnable immediately when called on the UI thread, so m_result is
        // settled by the return below. From any other thread the Runnable is queued, and the
        // method can return the false set above before run() assigns it.
        currentActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                // twitterアプリで投稿する
                try
                {
                    // ファイルからURIを取得
                    Uri imageUri = Uri.parse(m_imagePath);

                    // Tweetアプリを一覧で取得
                    List<Intent> targetedShareIntents = SnsUtils.createTwitterAppIntents(UnityPlayer.currentActivity.getApplicationContext(), m_sendMessage, imageUri);

                    // 取得したアプリが存在すれば処理実行
                    if (!targetedShareIntents.isEmpty()) {
                        // 一番最後のアプリを選択状態にしている
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "アプリケーション選択");
                        // The remaining intents appear as extra chooser entries.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[0]));
                        // 処理が呼び出し先に飛ぶ(REQUEST_TWITTERが結果時に帰ってくる)
                        currentActivity.startActivityForResult(chooserIntent, REQUEST_TWITTER);
                        // Set only after startActivityForResult returns without throwing.
                        m_result = true;
                    }
                    else
                    {
                        m_result = false;
                    }
                }
                catch (Exception e)
                {
                    // Any failure, such as no activity able to handle the chooser, is logged and
                    // reported as false.
                    e.printStackTrace();
                    m_result = false;
                }
            }
        });

        // 即時で帰るのでソーシャルアプリの処理実行結果は帰ってこない
        // -> onActivityResultで結果の処理ができる
        return m_result;
    }

    // LINEポスト
    public static boolean postLINE( final String imagePath, final String sendMessage )
    {
        // Same shared-state setup as postTweet; the Runnable below reads these fields, not the
        // parameters.
        m_result = false;
        m_imagePath = imagePath;
        m_sendMessage = sendMessage;

        // アクティビティを取得
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // LINEアプリを一覧で取得
                    List<Intent> targetedShareIntents = SnsUtils.createLineAppIntents(UnityPlayer.currentActivity.getApplicationContext(), m_sendMessage, m_imagePath);

                    // 取得したアプリが存在すれば処理実行
                    if (!targetedShareIntents.isEmpty()) {
                        // 一番最後のアプリを選択状態にしている
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "アプリケーション選択");
                        // As in postTweet, with one LINE package the extra array is empty after
                        // the last intent is removed.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Intent[0]));
                        // 処理が呼び出し先に飛ぶ(REQUEST_LINEが結果時に帰ってくる)
                        currentActivity.startActivityForResult(chooserIntent, REQUEST_LINE);
                        m_result = true;
                    }
                    else
                    {
                        m_result = false;
                    }
                }
                catch (Exception e)
                {
                    // This catch only logs and does not assign m_result.
                    e.printStackTrace();
                }
            }
        });

        // 即時で帰るのでソーシャルアプリの処理実行結果は帰ってこない
        // -> onActivityResultで結果の処理ができる
        return m_result;
    }


    // シェア
    public static boolean share(final String imagePath,final String text,final String title)
    {
        // アクティビティを取得
        final Activity currentActivity = UnityPlayer.currentActivity;
        // The application context supplies both the FileProvider lookup and the package name used
        // to build the authority.
        Context context = currentActivity.getApplicationContext();

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            boolean isImageAvailable = false;
            // An image is attached only for a non-null, non-empty path; otherwise the intent is
            // typed text/plain.
            if( imagePath != null && !imagePath.isEmpty() ) {
                intent.setType("image/jpeg");
                File imageFile = new File(imagePath);
                // The authority is the package name plus ".fileprovider"; for package a.b it is
                // a.b.fileprovider. getUriForFile throws when the file lies outside the provider's
                // configured paths, and the catch below turns that into false.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                isImageAvailable = true;
            }
            else {
                intent.setType("text/plain");
                isImageAvailable = false;
            }


            // Text is added in both the image and text-only cases.
            if( text != null && !text.isEmpty() )
            {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Only the image case launches anything. A text-only intent is built, never started,
            // and the method falls through to false.
            if( isImageAvailable ) {
                // The chooser uses the caller's title. Unlike the post methods, this starts on the
                // calling thread rather than through runOnUiThread.
                currentActivity.startActivity(Intent.createChooser(intent, title));
                return true;
            }
        } catch( Exception e ) {
        }

        // Reached for text-only requests and for any exception, which the empty catch discards.
        return false;
    }

    // シェア2
    public static boolean share2(final String imagePath,final String text,final String title)
    {
        // アクティビティを取得
        final Activity currentActivity = UnityPlayer.currentActivity;
        // Same flow as share, except the attached image is typed image/png instead of image/jpeg.
        Context context = currentActivity.getApplicationContext();

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);

            boolean isImageAvailable = false;
            if( imagePath != null && !imagePath.isEmpty() ) {
                intent.setType("image/png");
                File imageFile = new File(imagePath);
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                isImageAvailable = true;
            }
            else {
                intent.setType("text/plain");
                isImageAvailable = false;
            }


            if( text != null && !text.isEmpty() )
            {
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            if( isImageAvailable ) {
                currentActivity.startActivity(Intent.createChooser(intent, title));
                return true;
            }
        } catch( Exception e ) {
        }

        // False for text-only requests or any exception, as in share.
        return false;
    }

}
