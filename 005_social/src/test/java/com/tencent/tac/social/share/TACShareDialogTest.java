/*
 * Drives TACShareDialog through Robolectric. Each share call opens the default chooser, whose
 * labels are read with offered, and a label is picked by its position. The picked channel's launch
 * is read from the shadows, either as an activity started on the application (sometimes wrapped in
 * a system chooser and unwrapped by chosen) or as an activity started for a result on the calling
 * activity. Its action, type, package and extras are then checked. The last case swaps in an app
 * renderer and then maps QQ and WeChat answers back to ShareResult values.
 */
package com.tencent.tac.social.share;

import static com.tencent.tac.StandInTestSupport.answer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tac.TACTestSupport;
import com.tencent.tac.social.SocialTestSupport;
import com.tencent.tac.social.SocialTestSupport.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TACShareDialogTest {

    /**
     * Every label the default dialog can offer, in display order; bitmaps and image batches get
     * the whole list.
     */
    private static final String[] ALL = {"微信", "朋友圈", "微信收藏", "QQ", "QQ空间", "微博", "更多"};

    private Application app;
    private Activity activity;
    /**
     * One dialog with the default renderer is shared by every case, and each share call opens a
     * new chooser.
     */
    private final TACShareDialog dialog = new TACShareDialog();

    @Before
    public void setUp() throws Exception {
        SocialTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // Installing the Weibo package lets the dialog offer that channel, although the text, URL
        // and file lists leave it out anyway.
        shadowOf(app.getPackageManager()).installPackage(weibo);
    }

    private static List<String> offered() {
        List<String> labels = new ArrayList<>();
        // Reads the most recently shown alert dialog, so it must follow the share call whose
        // chooser is wanted.
        for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            labels.add(item.toString());
        }
        return labels;
    }

    /** Picks the channel in the default dialog and returns the intent it starts. */
    private Intent choose(String label) throws Exception {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks by position in the offered list; for a label that isn't offered, indexOf gives
        // -1.
        shadowOf(chooser).clickOnItem(offered().indexOf(label));
        final Intent[] started = new Intent[1];
        // The channel may launch after the click returns, so the started intent is polled for.
        TACTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Picks a channel that calls the QQ SDK and returns the request it starts for a result. */
    private ShadowActivity.IntentForResult chooseQQ(String label) throws Exception {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(offered().indexOf(label));
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TACTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivityForResult();
                return started[0] != null;
            }
        });
        // It was started as an activity too; only the next pick's intent is left to read.
        shadowOf(app).clearNextStartedActivities();
        return started[0];
    }

    /**
     * Some channels go through a system chooser; this checks the wrapper and returns the intent
     * inside it.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void textGoesToEachChannelThatTakesIt() throws Exception {
        String[] expected = {"微信", "朋友圈", "微信收藏", "QQ", "QQ空间", "更多"};
        // The first three labels are WeChat channels, and the loop index is the scene number each
        // one sends: 0, 1 and 2.
        for (int scene = 0; scene < 3; scene++) {
            dialog.sharePlainText(activity, "hello");
            assertEquals(Arrays.asList(expected), offered());
            Intent weChat = choose(expected[scene]);
            assertEquals("com.tencent.mm", weChat.getPackage());
            assertEquals(scene, weChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertEquals("hello", weChat.getStringExtra("_wxtextobject_text"));
            // Share requests carry transactions starting with share_, as the WeChat answers in the
            // last case do.
            assertTrue(weChat.getStringExtra("_wxapi_basereq_transaction").startsWith("share_"));
        }

        dialog.sharePlainText(activity, "hello");
        // QQ text goes through a system chooser aimed at the QQ JumpActivity, with the text as
        // EXTRA_TEXT, rather than through a for-result launch.
        Intent qq = chosen(choose("QQ"));
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
        assertEquals("hello", qq.getStringExtra(Intent.EXTRA_TEXT));

        dialog.sharePlainText(activity, "hello");
        // Qzone uses a for-result launch under request code 10104, with the text in the summary
        // extra.
        ShadowActivity.IntentForResult qzone = chooseQQ("QQ空间");
        assertEquals(10104, qzone.requestCode);
        assertEquals("com.tencent.mobileqq.action.publishToQzone", qzone.intent.getAction());
        assertEquals("hello", qzone.intent.getStringExtra("summary"));

        dialog.sharePlainText(activity, "hello");
        Intent system = chosen(choose("更多"));
        // The last label sets no component, leaving the target to the system chooser for
        // text/plain.
        assertNull(system.getComponent());
        assertEquals("text/plain", system.getType());
    }

    @Test
    public void bitmapsUrlsFilesAndBatchesGoToTheChannelsThatTakeThem() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        dialog.shareBitmap(activity, new BitmapObject(bitmap));
        assertEquals(Arrays.asList(ALL), offered());
        // The bitmap reaches QQ as a local file ending in share_temp.jpg, with req_type 5.
        ShadowActivity.IntentForResult qqImage = chooseQQ("QQ");
        assertEquals(5, qqImage.intent.getIntExtra("req_type", 0));
        assertTrue(qqImage.intent.getStringExtra("imageLocalUrl").endsWith("share_temp.jpg"));
        dialog.shareBitmap(activity, new BitmapObject(bitmap));
        // WeChat gets the image as bytes in the intent rather than as a path.
        assertNotNull(choose("微信").getByteArrayExtra("_wximageobject_imageData"));
        dialog.shareBitmap(activity, new BitmapObject(bitmap));
        Intent weibo = chosen(choose("微博"));
        assertEquals("com.sina.weibo", weibo.getComponent().getPackageName());
        assertEquals("image/jpeg", weibo.getType());

        UrlObject song = new UrlObject("https://music.example.com/song");
        song.setMetadata(new ObjectMetadata.Builder().audio().title("Song").dataUrl("https://music.example.com/song.mp3")
                .thumb(bitmap).build());
        // Audio metadata makes WeChat send a music object built from the data URL, title and
        // thumbnail, while QQ uses a for-result launch under 10103 with audio_url.
        dialog.shareUrl(activity, song);
        assertEquals(Arrays.asList("微信", "朋友圈", "微信收藏", "QQ", "QQ空间", "更多"), offered());
        Intent music = choose("微信");
        assertEquals("https://music.example.com/song.mp3", music.getStringExtra("_wxmusicobject_musicDataUrl"));
        assertEquals("Song", music.getStringExtra("_wxobject_title"));
        assertNotNull(music.getByteArrayExtra("_wxobject_thumbdata"));
        dialog.shareUrl(activity, song);
        ShadowActivity.IntentForResult qqAudio = chooseQQ("QQ");
        assertEquals(10103, qqAudio.requestCode);
        assertEquals("https://music.example.com/song.mp3", qqAudio.intent.getStringExtra("audio_url"));

        // A single file offers four channels, and the system share takes its type from the .pdf
        // extension.
        dialog.shareFile(activity, new FileObject("/sdcard/report.pdf"));
        assertEquals(Arrays.asList("微信", "微信收藏", "QQ", "更多"), offered());
        Intent pdf = chosen(choose("更多"));
        assertEquals("application/pdf", pdf.getType());

        List<FileObject> photos = Arrays.asList(new FileObject("/sdcard/a.jpg"), new FileObject("/sdcard/b.jpg"));
        dialog.shareMultiFiles(activity, photos, new ObjectMetadata.Builder().image().build());
        assertEquals(Arrays.asList(ALL), offered());
        ShadowActivity.IntentForResult qzone = chooseQQ("QQ空间");
        // Qzone receives every path in the batch, in the batch's order.
        assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg"), qzone.intent.getStringArrayListExtra("imageUrl"));
        dialog.shareMultiFiles(activity, photos, new ObjectMetadata.Builder().image().build());
        Intent several = chosen(choose("更多"));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("image/*", several.getType());

        List<FileObject> videos = Arrays.asList(new FileObject("/sdcard/a.mp4"), new FileObject("/sdcard/b.mp4"));
        // A video batch offers only QQ and the system share.
        dialog.shareMultiFiles(activity, videos, new ObjectMetadata.Builder().video().build());
        assertEquals(Arrays.asList("QQ", "更多"), offered());
    }

    @Test
    public void anAppsRendererChoosesAndShareResultsComeBack() throws Exception {
        final List<int[]> shown = new ArrayList<>();
        // A renderer that records the channel ids it is given and picks QZONE at once, with no
        // dialog shown.
        new TACShareDialog(new ShareUIRenderer() {
            @Override
            public void showChooser(Activity activity, int[] channels, TACShareDialog.Callback callback) {
                shown.add(channels);
                callback.onChannelSelected(activity, ShareChannel.QZONE);
            }
        }).shareUrl(activity, new UrlObject("https://example.com/"));
        // Six channel ids for a URL, handed to the renderer as plain ints in this order.
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 99}, shown.get(0));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("targetUrl"));

        Intent qqAnswer = new Intent().putExtra("response", "{\"ret\":0}");
        // getQQShareResult is called on a different dialog from the one that shared, so it needs
        // no state left by the share: ret 0 is success, RESULT_CANCELED is cancel, and an
        // error_code extra is an error carrying that code.
        assertEquals(ShareResult.RESULT_SUCCESS, dialog.getQQShareResult(10103, Activity.RESULT_OK, qqAnswer).getResult());
        assertEquals(ShareResult.RESULT_CANCEL, dialog.getQQShareResult(10104, Activity.RESULT_CANCELED, null).getResult());
        ShareResult failed = dialog.getQQShareResult(10103, Activity.RESULT_OK, new Intent().putExtra("error_code", 7).putExtra("error_message", "busy"));
        assertEquals(ShareResult.RESULT_ERROR, failed.getResult());
        assertEquals(7, failed.getErrCode());
        // A request code the dialog doesn't own gives null instead of a result.
        assertNull(dialog.getQQShareResult(1, Activity.RESULT_OK, qqAnswer));

        // Pairs of a WeChat SDK error code and the ShareResult value it must become.
        int[][] answers = {{BaseResp.ErrCode.ERR_OK, ShareResult.RESULT_SUCCESS},
                {BaseResp.ErrCode.ERR_USER_CANCEL, ShareResult.RESULT_CANCEL}, {BaseResp.ErrCode.ERR_SENT_FAILED, ShareResult.RESULT_ERROR}};
        for (int[] expected : answers) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.transaction = "share_1";
            resp.errCode = expected[0];
            // Each answer goes through WXEntryActivity, whose onWeChatShareResult stores it in
            // lastShare for the check.
            answer(WXEntryActivity.class, resp);
            assertEquals(expected[1], WXEntryActivity.lastShare.getResult());
        }
    }
}
