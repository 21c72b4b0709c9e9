package androidx.databinding;

/**
 * The component the app's bindings are made with. The app's binding adapters are all static, so
 * it has no members.
 */
public interface DataBindingComponent {
}
