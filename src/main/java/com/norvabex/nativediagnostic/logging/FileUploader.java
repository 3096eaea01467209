/*
 * Uploads a single file as a multipart POST through Retrofit and reports either the server-side
 * file path or a failure through UploadCallback. Each FileUploader builds its own client against
 * the development base URL from GlobalConfig, with OkHttp logging of full bodies. uploadFile
 * checks that the file can be opened, wraps it in a streaming text/plain body under the form field
 * "logFile", and enqueues the call. The JSON reply is parsed with Gson into ServerResponse, whose
 * data.filePath becomes the link. Every failure path reports an empty error string.
 */
package com.norvabex.nativediagnostic.logging;

import android.content.Context;

import com.google.gson.Gson;
import com.norvabex.nativediagnostic.Global.GlobalConfig;
import com.norvabex.nativediagnostic.communication.webservices.ServerResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public class FileUploader {

    private FileUploadService fileUploadService;
    private static String TAG = "FileUploader";
    /**
     * Each instance builds a new Retrofit and OkHttpClient, so nothing is cached or shared between
     * uploaders.
     */
    public FileUploader() {
        Retrofit retrofit = getRetrofitInstance();
        fileUploadService = retrofit.create(FileUploadService.class);
    }

    /**
     * The leading slash in the path makes Retrofit resolve it against the host root of the base
     * URL, dropping any path segment the base URL carries.
     */
    public interface FileUploadService {
        @Multipart
        @POST("/uploadLogFile")
        Call<ResponseBody> uploadLogFile(@Part MultipartBody.Part file);
    }

    private static Retrofit getRetrofitInstance() {
        // Create an HttpLoggingInterceptor
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs headers and full bodies, so the uploaded file's contents also appear in
        // the HTTP logger output.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Create an OkHttpClient instance with the logging interceptor
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(loggingInterceptor);

        return new Retrofit.Builder()
                .baseUrl(GlobalConfig.getInstance().getDevBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();
    }

    public void uploadFile(Context context, File file, UploadCallback callback) {
        // A one-element array lets the anonymous callback assign the path, since captured locals
        // must be effectively final.
        final String[] str = {""};
        if (file.exists()) {
            try {
                // Opening and immediately closing a stream only proves the file is readable. A
                // FileNotFoundException here lands in the catch below and reports failure before
                // any request is made.
                FileInputStream inputStream = new FileInputStream(file);
                DLog.d(TAG, "Inputstream" + inputStream);
                inputStream.close();

                RequestBody requestBody = createRequestBody(file);

                MultipartBody.Part filePart = MultipartBody.Part.createFormData("logFile", file.getName(), requestBody);
                // enqueue sends the request in the background and returns at once. The Callback
                // methods run later, on Android by default on the main thread.
                fileUploadService.uploadLogFile(filePart).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            String jsonResponse = null;
                            try {
                                // The body must be JSON whose data object carries a filePath. Gson
                                // fills ServerResponse from it, and that path is what
                                // onUploadSuccess receives.
                                jsonResponse = response.body().string();
                                Gson gson = new Gson();
                                ServerResponse serverResponse = gson.fromJson(jsonResponse, ServerResponse.class);
                                str[0] = serverResponse.getData().getFilePath();
                                callback.onUploadSuccess(str[0]);
                                DLog.d(TAG, ("Upload Successful FilePath - " + str[0]));
                            } catch (IOException e) {
                                // A failed body read counts as a failed upload.
                                callback.onUploadFailure("");
                            }
                        } else {
                            // Handle error response
                            DLog.d(TAG, "Upload Failed - " + response.code());
                            // Any non-2xx status, such as 404 or 500, is handled like a network
                            // failure; only the status code is logged.
                            callback.onUploadFailure("");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Handle network or other errors
                        DLog.e(TAG, "Response Error");
                        // Covers connection errors, timeouts and cancellation, none of which
                        // produce an HTTP response.
                        callback.onUploadFailure("");
                        t.printStackTrace();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                callback.onUploadFailure("");
            }
        } else {
            DLog.d("File not found at the specified path: " + file.getAbsolutePath());
            DLog.d("Raw file path: " + file.getAbsolutePath());
            callback.onUploadFailure("");
        }

        DLog.d(TAG, str[0]);
    }
    /**
     * onUploadFailure always receives an empty string from this class, so callers cannot tell
     * failure causes apart.
     */
    public interface UploadCallback {
        void onUploadSuccess(String link);
        void onUploadFailure(String error);
    }

    // Streams the file contents into the request without a known content length
    private RequestBody createRequestBody(File file) throws IOException {
        // No contentLength override means the length is reported as unknown (-1), so OkHttp sends
        // the body with chunked transfer encoding.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("text/plain");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Opens a fresh source on each write and closes it afterwards, so the body can be
                // written more than once, for example into the logging interceptor's buffer and
                // then onto the network. The file is read at send time, not when the body is
                // created.
                try (Source source = Okio.source(file)) {
                    sink.writeAll(source);
                }
            }
        };
    }

}
