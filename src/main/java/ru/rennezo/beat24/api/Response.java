package ru.rennezo.beat24.api;

import com.google.gson.annotations.SerializedName;

/**
 * Все ответы от сервера приходят в следующем формате:
 * <p/>
 * {
 * "result": {
 * <содержимое ответа на запрос>
 * },
 * "success": <результат выполнения операции>
 * }
 */
public class Response<E> {

    @SerializedName("result")
    public E response;
    @SerializedName("success")
    public boolean success;

}
