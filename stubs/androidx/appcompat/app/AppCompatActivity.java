// Stand-in for androidx AppCompatActivity: the app's activities only use android.app.Activity's members.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {}
