// Stand-in for the arch AndroidViewModel (lifecycle-viewmodel is an AAR only): a ViewModel that knows the Application.
package android.arch.lifecycle;

import android.app.Application;

public class AndroidViewModel extends ViewModel {
    private final Application application;

    public AndroidViewModel(Application application) {
        this.application = application;
    }

    public <T extends Application> T getApplication() {
        @SuppressWarnings("unchecked")
        T app = (T) application;
        return app;
    }
}
