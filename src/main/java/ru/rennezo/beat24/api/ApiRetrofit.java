/*
 * Declares a Retrofit service whose upload call posts one file as the multipart part Files, with
 * the file name, Authorization value and version sent as headers. It returns the parsed
 * FileResponse.
 */
package ru.rennezo.beat24.api;

import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

import ru.rennezo.beat24.objects.FileResponse;

public interface ApiRetrofit {

    @Multipart
    @POST("/fileservice/upload")
    FileResponse upload(@Part("Files") TypedFile file,
                          @Header("X-File-Name") String filename,
                          @Header("Authorization") String authorization,
                          @Header("X-Version") String version);

}
