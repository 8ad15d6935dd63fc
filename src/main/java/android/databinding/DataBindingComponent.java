package android.databinding;

/**
 * What the data binding compiler generates for an app that has no binding adapters: an empty
 * component. The runtime (1.3.1) names it; no compiler runs here, so it is checked in, as BR is.
 */
public interface DataBindingComponent {
}
