/*
 * Drives the storage service end to end under Robolectric against a local server that checks
 * request signatures. Each test uploads, downloads, deletes or fetches objects and inspects what
 * the listeners received. Keys signs with the right or wrong secret on a countdown, so a chosen
 * request can be made to fail. Outcome registers as both listener kinds and waits for a result.
 * Static SDK state is reset before each test, while the server runs once for the whole class.
 */
package com.tencent.tac.storage;

import static com.tencent.tac.TACTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudCredentials;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACTestSupport;
import com.tencent.tac.analytics.TACAnalyticsService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TACStorageServiceTest {

    /**
     * Shared by all tests. It is started with the key pair Keys uses, so signatures made with
     * SECRET pass and WRONG ones are refused.
     */
    private static StandInServer server;
    private Application app;

    /** The app's keys; after failAfter signatures it signs the next `failures` with a wrong key. */
    static class Keys implements QCloudCredentialProvider {
        /**
         * With both at MAX_VALUE every signature is right. Because of the short-circuit ||,
         * failures only counts down once failAfter is used up.
         */
        volatile int failAfter = Integer.MAX_VALUE;
        volatile int failures = Integer.MAX_VALUE;

        @Override
        public synchronized QCloudCredentials getCredentials() {
            // With failAfter 3 and failures 1, calls 1 to 3 see 3, 2 and 1 > 0 and sign right.
            // Call 4 sees 0, drops failAfter to -1 and, since failures 1 is not <= 0, signs WRONG.
            // Call 5 sees failures 0 and signs right again. synchronized keeps concurrent
            // post-decrements from interleaving.
            return new QCloudCredentials("AKID", failAfter-- > 0 || failures-- <= 0 ? "SECRET" : "WRONG");
        }
    }

    /** Records what a task's listeners receive. */
    static class Outcome implements StorageResultListener<TACStorageTaskSnapshot>, StorageProgressListener<TACStorageTaskSnapshot> {
        /**
         * Callbacks arrive on the UI thread while the test thread reads these, hence the
         * copy-on-write list and the volatile fields.
         */
        final List<TACStorageTaskSnapshot> progress = new CopyOnWriteArrayList<>();
        volatile TACStorageTaskSnapshot success;
        volatile TACStorageTaskSnapshot failure;

        @Override
        public void onSuccess(TACStorageTaskSnapshot snapshot) {
            success = snapshot;
        }

        @Override
        public void onFailure(TACStorageTaskSnapshot snapshot) {
            failure = snapshot;
        }

        @Override
        public void onProgress(TACStorageTaskSnapshot snapshot) {
            progress.add(snapshot);
        }

        Outcome await(TACStorageTask<?> task) throws Exception {
            // Registers both listener kinds, then polls until either result callback has fired.
            task.addResultListener(this).addProgressListener(this);
            TACTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return success != null || failure != null;
                }
            });
            return this;
        }
    }

    /**
     * JUnit makes one instance per test, so each test starts with fresh countdowns.
     */
    private final Keys keys = new Keys();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, "AKID", "SECRET");
        // Every SDK request and fetch names the real bucket host, so the tests depend on this
        // property to send them to the local server.
        System.setProperty("qcloud.http.redirect", server.address());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("qcloud.http.redirect");
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        TACTestSupport.reset(TACAnalyticsService.class);
        ((Map<?, ?>) TACTestSupport.getStatic(TACStorageService.class, "instances")).clear();
        app = RuntimeEnvironment.getApplication();
        TACApplication.configure(app);
        storageOptions().setCredentialProvider(keys);
    }

    private static TACStorageOptions storageOptions() {
        return TACApplication.options().sub("storage");
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes and runs repeat exactly.
        new Random(size).nextBytes(data);
        return data;
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private byte[] download(TACStorageReference reference) throws Exception {
        // nanoTime gives each download its own file, so an earlier download can't satisfy a later
        // check.
        File target = new File(app.getCacheDir(), "download-" + System.nanoTime());
        Outcome outcome = new Outcome().await(reference.downloadToFile(Uri.fromFile(target)));
        assertNotNull(outcome.success);
        return Files.readAllBytes(target.toPath());
    }

    /** The object as the server keeps it, fetched with the app's keys. */
    private HttpResult<String> fetch(String path) throws Exception {
        // Goes straight through QCloudHttpClient with the same keys, so stored headers are read
        // without the SDK's download path.
        return QCloudHttpClient.getDefault().resolveRequest(new QCloudHttpRequest.Builder<String>()
                .host("photos-1250000000.cos.ap-guangzhou.myqcloud.com").path(path)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider()).build(), keys).executeNow();
    }

    @Test
    public void instancesComeFromTheConfigOrTheGivenBucketAndBadOnesAreRefused() {
        TACStorageService storage = TACStorageService.getInstance();
        assertEquals("photos-1250000000", storage.rootReference().getBucket());
        assertEquals("ap-guangzhou", storage.rootReference().getRegion());
        // The same bucket in another region returns the cached instance, while a new bucket takes
        // the region given.
        assertSame(storage, TACStorageService.getInstance("photos-1250000000", "ap-beijing"));
        assertEquals("ap-beijing", TACStorageService.getInstance("music-1250000000", "ap-beijing").rootReference().getRegion());

        // Refused in turn: a bucket without a numeric suffix, one with a non-numeric suffix, an
        // empty region and a null bucket.
        String[][] refused = {{"music", "ap-beijing"}, {"music-12a", "ap-beijing"}, {"music-1250000000", ""}, {null, "ap-beijing"}};
        for (String[] bucketRegion : refused) {
            try {
                TACStorageService.getInstance(bucketRegion[0], bucketRegion[1]);
                fail(bucketRegion[0] + " " + bucketRegion[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void referencesNavigateThePath() {
        TACStorageService storage = TACStorageService.getInstance();
        TACStorageReference image = storage.referenceWithPath("/a/b/c.png");

        // Paths with a leading slash climb to the empty path, and their root() is empty too, while
        // rootReference is "/" with no parent. A relative name's parent is "/", and child appends
        // even below a file name.
        assertEquals("/", storage.rootReference().getPath());
        assertNull(storage.rootReference().parent());
        assertEquals("c.png", image.getName());
        assertEquals("/a/b", image.parent().getPath());
        assertEquals("b", image.parent().getName());
        assertEquals("", image.parent().parent().parent().getPath());
        assertEquals("/", storage.referenceWithPath("a").parent().getPath());
        assertEquals("/a/b/c.png/d/e.png", image.child("d/e.png").getPath());
        assertEquals("", image.root().getPath());
    }

    @Test
    public void bytesStreamsAndFilesAreUploadedWithTheirMetadata() throws Exception {
        TACStorageService storage = TACStorageService.getInstance();
        TACStorageMetadata metadata = new TACStorageMetadata.Builder().cacheControl("no-cache")
                .contentDisposition("attachment").addCustomMetadata("x-cos-meta-owner", "tester").build();
        // 20000 bytes is under PART_SIZE, so each upload here is a single request.
        byte[] data = randomBytes(20000);

        Outcome bytes = new Outcome().await(storage.referenceWithPath("/up/bytes.bin").putData(data, metadata));
        Outcome stream = new Outcome().await(storage.referenceWithPath("/up/stream.bin").putStream(new ByteArrayInputStream(data), null));
        Outcome file = new Outcome().await(storage.referenceWithPath("/up/file.bin").putFile(Uri.fromFile(file("small.bin", data)), null));

        assertNotNull(bytes.success);
        assertSame(metadata, bytes.success.getMetadata());
        TACStorageTaskSnapshot last = bytes.progress.get(bytes.progress.size() - 1);
        assertEquals(20000, last.getBytesTransferred());
        assertEquals(20000, last.getTotalByteCount());
        assertNotNull(stream.success);
        assertNotNull(file.success);
        // The small file did not go through MultipartUploadTask, so its snapshot carries no upload
        // id.
        assertNull(file.success.getUploadId());
        HttpResult<String> stored = fetch("/up/bytes.bin");
        assertEquals("no-cache", stored.header("Cache-Control"));
        assertEquals("attachment", stored.header("Content-Disposition"));
        assertEquals("tester", stored.header("x-cos-meta-owner"));
        assertArrayEquals(data, download(storage.referenceWithPath("/up/stream.bin")));
        assertArrayEquals(data, download(storage.referenceWithPath("/up/file.bin")));
    }

    @Test
    public void removedListenersAreNotCalledAndCancelStopsTheTask() throws Exception {
        TACStorageService storage = TACStorageService.getInstance();
        Outcome removed = new Outcome();
        TACStorageUploadTask task = storage.referenceWithPath("/up/listeners.bin").putData(randomBytes(1000), null)
                .addResultListener(removed).addProgressListener(removed)
                .removeResultListener(removed).removeProgressListener(removed);
        Outcome kept = new Outcome().await(task);
        assertNotNull(kept.success);
        assertNull(removed.success);
        assertTrue(removed.progress.isEmpty());

        Outcome cancelled = new Outcome();
        // 4,000,000 bytes gives the task enough work for cancel to land before it finishes.
        TACStorageUploadTask big = storage.referenceWithPath("/up/cancelled.bin").putData(randomBytes(4000000), null)
                .addResultListener(cancelled).addProgressListener(cancelled);
        big.cancel();
        // Thirty 10 ms sleeps, idling the main looper each time, give any stray UI-thread callback
        // about 300 ms to arrive before the test checks that none did.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(cancelled.success);
        assertNull(cancelled.failure);
        assertTrue(cancelled.progress.isEmpty());
    }

    @Test
    public void largeFilesGoInPartsAndAFailedUploadResumesWithItsId() throws Exception {
        TACStorageService storage = TACStorageService.getInstance();
        // 2,097,152 + 700,000 = 2,797,152 bytes: two full parts and one of 700,000 bytes.
        byte[] data = randomBytes(2 * 1024 * 1024 + 700000);
        Uri file = Uri.fromFile(file("large.bin", data));

        // Initiate, list and the first part are signed right; only the second part is refused, and
        // the upload ends there: nothing is signed after it.
        keys.failAfter = 3;
        keys.failures = 1;
        Outcome failed = new Outcome().await(storage.referenceWithPath("/big/resumed.bin").putFile(file, null));
        String uploadId = failed.failure.getUploadId();
        assertNotNull(uploadId);
        assertNull(failed.success);
        assertEquals("SignatureDoesNotMatch", ((QCloudServiceException) failed.failure.getError()).getErrorCode());
        // The three right signatures took failAfter from 3 to 0 and the refused fourth took it to
        // -1; any later signature would have lowered it further.
        assertEquals(-1, keys.failAfter);

        // The failed run left failures at 0, so every signature from here on is right. With the
        // id, the listing shows part 1 as held, and only parts 2 and 3 are sent.
        Outcome resumed = new Outcome().await(storage.referenceWithPath("/big/resumed.bin").putFile(file, null, uploadId));
        assertNotNull(resumed.success);
        assertEquals(uploadId, resumed.success.getUploadId());
        // Part 1 is skipped, so the first progress report is already past its 1,048,576 bytes.
        assertTrue(resumed.progress.get(0).getBytesTransferred() > MultipartUploadTask.PART_SIZE);
        TACStorageTaskSnapshot last = resumed.progress.get(resumed.progress.size() - 1);
        assertEquals(data.length, last.getBytesTransferred());
        assertEquals(data.length, last.getTotalByteCount());
        assertArrayEquals(data, download(storage.referenceWithPath("/big/resumed.bin")));

        // Without an id a new upload starts, and all three parts are sent.
        Outcome whole = new Outcome().await(storage.referenceWithPath("/big/whole.bin").putFile(file, null));
        assertNotNull(whole.success.getUploadId());
        assertEquals(data.length, whole.progress.get(whole.progress.size() - 1).getBytesTransferred());
        assertArrayEquals(data, download(storage.referenceWithPath("/big/whole.bin")));
    }

    @Test
    public void downloadWritesTheObjectToTheFile() throws Exception {
        // The space in the path must survive signing and the request URL.
        TACStorageReference reference = TACStorageService.getInstance().referenceWithPath("/docs/read me.txt");
        new Outcome().await(reference.putData("hello".getBytes("UTF-8"), null));
        assertEquals("hello", new String(download(reference), "UTF-8"));
    }

    @Test
    public void deletedObjectsAreGone() throws Exception {
        TACStorageReference reference = TACStorageService.getInstance().referenceWithPath("/docs/old.txt");
        new Outcome().await(reference.putData("old".getBytes("UTF-8"), null));

        assertNotNull(new Outcome().await(reference.delete()).success);
        Outcome missing = new Outcome().await(reference.downloadToFile(Uri.fromFile(new File(app.getCacheDir(), "gone"))));
        // Once the object is deleted, the download fails with the server's own error code.
        assertEquals("NoSuchKey", ((QCloudServiceException) missing.failure.getError()).getErrorCode());
    }

    @Test
    public void errorsCarryTheServersCodeMessageAndRequestId() throws Exception {
        // failAfter 0 with failures still at MAX_VALUE makes every signature WRONG until it is
        // reset below.
        keys.failAfter = 0;
        Outcome refused = new Outcome().await(TACStorageService.getInstance().referenceWithPath("/a/b.txt").putData(new byte[1], null));

        QCloudServiceException error = (QCloudServiceException) refused.failure.getError();
        assertEquals("SignatureDoesNotMatch", error.getErrorCode());
        assertTrue(error.getErrorMessage().startsWith("The request signature we calculated"));
        assertNotNull(error.getRequestId());
        // The snapshot names the object's URL on the bucket host, even though the request went to
        // the local server.
        assertEquals("https://photos-1250000000.cos.ap-guangzhou.myqcloud.com/a/b.txt", refused.failure.getRemoteUrl());
        keys.failAfter = Integer.MAX_VALUE;
        // The next upload succeeds once the keys are right again, so the refusal does not carry
        // over to later requests.
        assertNull(new Outcome().await(TACStorageService.getInstance().referenceWithPath("/a/c.txt").putData(new byte[1], null)).failure);
    }

    @Test
    public void temporaryKeysFromTheAppsRequestSignRequests() throws Exception {
        // Credentials now come from this request instead of Keys; the upload and download below
        // pass only if those credentials sign right.
        storageOptions().setCredentialProvider(new HttpRequest.Builder<String>().scheme("https")
                .host("sts.example.com").path("/sts").build());
        TACStorageReference reference = TACStorageService.getInstance().referenceWithPath("/tmp/keyed.txt");
        assertNotNull(new Outcome().await(reference.putData("temp".getBytes("UTF-8"), null)).success);
        assertEquals("temp", new String(download(reference), "UTF-8"));

        // With no provider at all, the server answers a service created afterwards with
        // AccessDenied.
        storageOptions().setCredentialProvider((QCloudCredentialProvider) null);
        Outcome unsigned = new Outcome().await(TACStorageService.getInstance("other-1250000000", "ap-guangzhou")
                .referenceWithPath("/x").putData(new byte[1], null));
        assertEquals("AccessDenied", ((QCloudServiceException) unsigned.failure.getError()).getErrorCode());
    }
}
