/*
 * Sends a file from a content Uri to the referenced object in PART_SIZE pieces, running every
 * request synchronously on one command-executor thread. execute prepares a bound POST task that
 * collects the caller's listeners. upload then initiates an upload id or reuses the given one,
 * lists the parts already held, reads and sends each missing part, and posts the ascending part
 * list to complete. run records each request in currentStep so cancel can reach it, and finish
 * binds the last step that ran so the listeners get its result; client-side errors go to fail
 * instead.
 */
package com.tencent.tac.storage;

import android.net.Uri;
import android.util.Xml;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.RequestBodySerializer;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Uploads a large file in parts: initiate to get an upload id (or, given one, list the parts the
 * server holds and send only the others), upload each part, then complete with the parts' ETags.
 * A step the server refuses ends the upload with that answer. Progress covers the whole file, and
 * every snapshot carries the upload id, so a failed or cancelled upload can be resumed with it.
 */
class MultipartUploadTask extends TACStorageUploadTask {

    /**
     * 1 MiB. A resumed upload must split the file the same way, since parts the server already
     * holds are matched by number alone.
     */
    static final int PART_SIZE = 1024 * 1024;

    private final Uri file;
    private final long length;
    /**
     * Null until initiate answers, unless a resume id was given. It is written on the upload
     * thread and read by getUploadId from listener callbacks on other threads.
     */
    private volatile String uploadId;
    /**
     * The request now running or last run. cancel reads it from another thread, and finish binds
     * it as the task whose result the listeners get.
     */
    private volatile HttpTask<String> currentStep;

    MultipartUploadTask(TACStorageService service, TACStorageReference reference, TACStorageMetadata metadata,
                        Uri file, long length, String uploadId) {
        super(service, reference, metadata);
        this.file = file;
        this.length = length;
        this.uploadId = uploadId;
    }

    String getUploadId() {
        return uploadId;
    }

    @Override
    public void cancel() {
        // Cancelling the request in flight stops a part already being sent; later steps are
        // stopped by run's check of the bound task.
        super.cancel();
        HttpTask<String> step = currentStep;
        if (step != null) {
            step.cancel();
        }
    }

    @Override
    void execute() {
        // Listeners are added to this task as soon as putFile returns; the last step run, the one
        // that completes the upload or the one the server refused, takes the result listeners over.
        prepareRequest(newRequestBuilder().method("POST").path(getReference().getPath()).build());
        // execute returns at once, so the caller's thread never blocks on executeNow.
        TaskExecutors.COMMAND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        // Progress posted before the completing request takes over still goes to these listeners.
        final HttpTask<Void> bound = getHttpTask();
        QCloudHttpRequest<String> step;
        try {
            if (uploadId == null) {
                QCloudHttpRequest.Builder<String> initiate = newRequestBuilderFor(String.class).method("POST")
                        .path(getReference().getPath()).query("uploads", null);
                addMetadataHeaders(initiate);
                step = initiate.build();
                // Takes the first UploadId element of the answer. An answer with none makes get(0)
                // throw, which the generic catch reports through fail.
                uploadId = texts(run(step, null), "UploadId").get(0);
            }
            // The listing runs for a new id too, where it finds nothing held, so fresh and resumed
            // uploads share one path.
            step = newRequestBuilderFor(String.class).method("GET").path(getReference().getPath())
                    .query("uploadId", uploadId).build();
            String listed = run(step, null);
            // The TreeMap keeps part numbers ascending, the order the completion body lists them
            // in. Numbers and ETags are paired by their position in the listing.
            TreeMap<Integer, String> etags = new TreeMap<>();
            List<String> numbers = texts(listed, "PartNumber");
            List<String> listedEtags = texts(listed, "ETag");
            for (int i = 0; i < numbers.size(); i++) {
                etags.put(Integer.valueOf(numbers.get(i)), listedEtags.get(i));
            }

            // Rounds up. The test's 2,797,152-byte file gives (2,797,152 + 1,048,575) / 1,048,576
            // = 3 parts, of 1,048,576, 1,048,576 and 700,000 bytes. An empty file gives 0 parts
            // and a completion with no Part elements.
            int partCount = (int) ((length + PART_SIZE - 1) / PART_SIZE);
            long sent = 0;
            for (int part = 1; part <= partCount; part++) {
                // The long cast keeps the offset from overflowing int once part - 1 reaches 2048
                // (2048 × 1 MiB = 2^31).
                long offset = (long) (part - 1) * PART_SIZE;
                int size = (int) Math.min(PART_SIZE, length - offset);
                // Held parts are skipped, but their size still counts in sent, so progress for the
                // next part starts at its offset in the whole file.
                if (!etags.containsKey(part)) {
                    byte[] data = readPart(offset, size);
                    step = newRequestBuilderFor(String.class).method("PUT").path(getReference().getPath())
                            .query("partNumber", String.valueOf(part)).query("uploadId", uploadId)
                            .body(RequestBodySerializer.bytes(null, data)).build();
                    // Callbacks report before + complete out of length; for example, 1,048,576 +
                    // 4,096 of 2,797,152 while part 2 is partway.
                    final long before = sent;
                    run(step, new QCloudProgressListener() {
                        @Override
                        public void onProgress(long complete, long target) {
                            // Listeners are read at each callback, so ones added or removed on the
                            // bound task during the upload are honoured.
                            for (QCloudProgressListener listener : bound.getAllProgressListeners()) {
                                listener.onProgress(before + complete, length);
                            }
                        }
                    });
                    // run left this part's request in currentStep, so its ETag header is the value
                    // the completion must quote back.
                    etags.put(part, currentStep.getResult().header("ETag"));
                }
                sent += size;
            }

            // Built from etags, so it names every part: the ones listed at the start and the ones
            // sent now.
            StringBuilder xml = new StringBuilder("<CompleteMultipartUpload>");
            for (Integer part : etags.keySet()) {
                xml.append("<Part><PartNumber>").append(part).append("</PartNumber><ETag>")
                        .append(etags.get(part)).append("</ETag></Part>");
            }
            step = newRequestBuilderFor(String.class).method("POST").path(getReference().getPath())
                    .query("uploadId", uploadId)
                    .body(RequestBodySerializer.bytes("application/xml", xml.append("</CompleteMultipartUpload>").toString().getBytes("UTF-8")))
                    .build();
            run(step, null);
        } catch (QCloudServiceException refused) {
            // Nothing more is sent; the refused step's answer reaches the result listeners and getError.
        } catch (Exception e) {
            // Client errors, such as IO while reading a part, unparsable XML or run's "canceled",
            // go through fail and never reach finish.
            fail(e instanceof QCloudClientException ? (QCloudClientException) e : new QCloudClientException(e.toString(), e));
            return;
        }
        // currentStep is the completing request on success, or the refused one after a service
        // exception.
        finish(currentStep);
    }

    /**
     * Runs one step on this thread; a step the server refuses stops the upload.
     */
    private String run(QCloudHttpRequest<String> request, QCloudProgressListener progressListener)
            throws QCloudClientException, QCloudServiceException {
        HttpTask<String> task = getService().resolveRequest(request);
        // A cancel arriving before this line is caught by the check below; one arriving after
        // finds this step in currentStep.
        currentStep = task;
        if (getHttpTask().isCancelled()) {
            throw new QCloudClientException("canceled");
        }
        if (progressListener != null) {
            task.observeOn(TaskExecutors.UI_THREAD_EXECUTOR).addProgressListener(progressListener);
        }
        // executeNow blocks this thread until the exchange ends, so parts go one at a time, in
        // order.
        HttpResult<String> result = task.executeNow();
        if (!result.isSuccessful()) {
            throw result.asException();
        }
        return result.content();
    }

    @SuppressWarnings("unchecked")
    private void finish(HttpTask<String> step) {
        HttpTask<Void> bound = getHttpTask();
        if (bound.isCancelled()) {
            return;
        }
        // The double cast changes only the generic type. Listeners typed for HttpResult<Void>
        // receive the step's HttpResult<String>, which works for listeners that, like
        // StorageListenerWrapper, don't read the content.
        HttpTask<Void> task = (HttpTask<Void>) (HttpTask<?>) step.observeOn(TaskExecutors.UI_THREAD_EXECUTOR);
        bindTask(task);
        // The step has run, so each listener gets its answer as it is added.
        for (QCloudResultListener<HttpResult<Void>> listener : bound.getAllResultListeners()) {
            task.addResultListener(listener);
        }
    }

    private void fail(final QCloudClientException e) {
        final HttpTask<Void> bound = getHttpTask();
        TaskExecutors.UI_THREAD_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (QCloudResultListener<HttpResult<Void>> listener : bound.getAllResultListeners()) {
                    // Checked at delivery, so a cancel made before the posted runnable runs
                    // suppresses the failure, including run's own "canceled" error.
                    if (!bound.isCancelled()) {
                        listener.onFailure(e, null);
                    }
                }
            }
        });
    }

    private byte[] readPart(long offset, int size) throws IOException {
        // A fresh stream is opened for each part and skipped to the offset, so reading part n
        // first skips (n - 1) × PART_SIZE bytes.
        InputStream in = getService().getAppContext().getContentResolver().openInputStream(file);
        if (in == null) {
            throw new IOException("cannot open " + file);
        }
        try {
            for (long skipped = 0; skipped < offset; ) {
                long n = in.skip(offset - skipped);
                // A skip that makes no progress is treated as a short file rather than retried.
                if (n <= 0) {
                    throw new IOException("file shorter than expected");
                }
                skipped += n;
            }
            byte[] data = new byte[size];
            // read may return fewer bytes than asked, so it loops until size bytes are in or the
            // stream ends early.
            for (int read = 0; read < size; ) {
                int n = in.read(data, read, size - read);
                if (n < 0) {
                    throw new IOException("file shorter than expected");
                }
                read += n;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * The text of every element with the given name, in document order.
     */
    private static List<String> texts(String xml, String name) throws XmlPullParserException, IOException {
        List<String> texts = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Matching elements are collected at any depth, and nextText moves the parser to the end
        // tag. No match gives an empty list.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals(name)) {
                texts.add(parser.nextText());
            }
        }
        return texts;
    }
}
