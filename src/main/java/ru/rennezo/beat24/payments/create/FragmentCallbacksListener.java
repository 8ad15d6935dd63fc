/*
 * Callbacks the new-payment fragments use to ask their activity for a gallery or camera image.
 */
package ru.rennezo.beat24.payments.create;

public interface FragmentCallbacksListener {
    void requestImportFromGallery();

    void requestImportByCamera();
}
