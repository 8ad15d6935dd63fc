package android.databinding;

/**
 * What the data binding compiler generates for an app: the runtime (1.3.1) reads the app's minimum
 * SDK from it when ViewDataBinding loads. No compiler runs here, so it is checked in, as BR is;
 * ThemesBinder is bound directly (ThemesBinder.bind), so the mapper's lookups are not needed.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 16;
}
