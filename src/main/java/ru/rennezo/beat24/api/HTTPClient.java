package ru.rennezo.beat24.api;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;

import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.api.errors.ConnectionError;
import ru.rennezo.beat24.api.errors.InternalServerError;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.FileResponse;

/**
 * HTTP-клиенты для запросов к серверу и загрузка файлов.
 */
public class HTTPClient {

    private static final String LOG_TAG = HTTPClient.class.getSimpleName();

    /**
     * Connect and read timeout of an ordinary request, in seconds.
     */
    public static final int DEFAULT_TIMEOUT = 30;

    public static HttpClient getHttpClient() {
        return getHttpClient(DEFAULT_TIMEOUT);
    }

    /**
     * A new client with its own connections, so a request that leaves its response unread (as
     * DigestAuth does with a 401) holds nothing another request waits for.
     *
     * @param timeout connect and read timeout in seconds
     */
    public static HttpClient getHttpClient(int timeout) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout * 1000)
                .setSocketTimeout(timeout * 1000)
                .build();
        return HttpClients.custom()
                .setDefaultRequestConfig(config)
                .build();
    }

    /**
     * Uploads a file as the multipart part "Files" of ApiRetrofit.upload, signed with
     * MainApplication.digestToken. The signature covers no body (it is computed as for a GET of
     * the same URL). A 401 answer is taken as the digest challenge and the upload is sent once
     * more with the answer to it. Blocks: call it off the main thread.
     *
     * @throws ConnectionError     the server could not be reached
     * @throws InternalServerError any other answer than 200 with a FileResponse body
     */
    public FileResponse uploadFile(Context context, String path) throws ConnectionError, InternalServerError {
        File file = new File(path);
        String uploadUrl = MainApplication.url + "fileservice/upload";
        EMP.d(LOG_TAG, "uploadFile(" + path + ") to " + uploadUrl);

        ApiRetrofit api = new RestAdapter.Builder()
                .setEndpoint(MainApplication.url)
                .build()
                .create(ApiRetrofit.class);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        TypedFile typedFile = new TypedFile(mimeType != null ? mimeType : "application/octet-stream", file);

        // DigestAuth writes its headers into a request; only Authorization is taken from it.
        DigestAuth digestAuth = MainApplication.digestToken;
        HttpPost authRequest = new HttpPost(uploadUrl);
        digestAuth.prepareRequest(authRequest, "");
        try {
            return api.upload(typedFile, file.getName(), authorization(authRequest), Urls.versionOfApi);
        } catch (RetrofitError error) {
            Response response = error.getResponse();
            if (response == null || response.getStatus() != HttpStatus.SC_UNAUTHORIZED) {
                throw serverError(error);
            }
            BasicHttpResponse challenge = new BasicHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, response.getStatus(), response.getReason()));
            for (Header header : response.getHeaders()) {
                if (header.getName() != null) {
                    challenge.addHeader(header.getName(), header.getValue());
                }
            }
            if (challenge.getHeaders("WWW-Authenticate").length == 0) {
                throw new InternalServerError("No digest challenge");
            }
            try {
                digestAuth.prepareRequestAuth(authRequest, challenge, "");
            } catch (RuntimeException e) {
                // A challenge without realm, nonce, salt or qop.
                throw new InternalServerError(e.getMessage());
            }
        }
        try {
            return api.upload(typedFile, file.getName(), authorization(authRequest), Urls.versionOfApi);
        } catch (RetrofitError error) {
            throw serverError(error);
        }
    }

    private static String authorization(HttpPost request) {
        return request.getFirstHeader("Authorization").getValue();
    }

    /**
     * Throws ConnectionError for a network failure; otherwise returns the error to throw.
     */
    private static InternalServerError serverError(RetrofitError error) throws ConnectionError {
        EMP.e(LOG_TAG, "upload failed: " + error.getKind() + " " + error.getMessage());
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            throw new ConnectionError();
        }
        return new InternalServerError(error.getMessage());
    }
}
