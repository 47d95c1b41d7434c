/*
 * Sets up process-wide state when the app starts: it stores itself as a static singleton,
 * initialises error reporting and installs a crash handler ahead of whatever default handler was
 * already set. On an uncaught exception that handler writes the stack trace to app-private storage
 * and sends it to the error endpoint on a helper thread, waiting at most five seconds. It then
 * passes the exception to the previous handler so the normal crash behaviour still happens.
 */
package demo;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局 Application。
 *
 * 职责：
 *  1. 持有单例引用，供任意处取 application context。
 *  2. 全局未捕获异常兜底：把崩溃堆栈落盘并上报后台，避免「闪退看不见原因」。
 */
public class BaseApplication extends Application {

    private static final String TAG = "BaseApplication";

    /**
     * Assigned in onCreate; callers that run before the Application object is created get null.
     */
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 全局崩溃兜底上报（最先装，确保后续任何异常都能被捕获上报）
        ErrorReport.init(this);
        // 广告返回按钮「防关闭」
        AdBackClose.install(this);
        // 默认异常处理器（上报完成后交还系统处理）
        final Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is captured before it is replaced so the exception can be
        // passed on to it; if it was null, this handler simply returns after reporting.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 1) 先落盘 + 上报堆栈（等待上报完成后再让进程死亡）
                String trace = null;
                try {
                    // If saving fails, trace stays null and the report below falls back to
                    // e.toString(), so a disk error never loses the report entirely.
                    trace = saveCrash(t, e);
                } catch (Throwable ignore) {
                }

                try {
                    final String traceFinal = "thread=" + t.getName() + "\n"
                            + (trace == null ? String.valueOf(e) : trace);
                    // The report runs on its own thread rather than the crashing one so the join
                    // below can bound the wait: a hung network call cannot keep the dying process
                    // alive for more than 5000 ms.
                    Thread reportThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorReport.reportSync("系统", "崩溃", "", "APP_CRASH", traceFinal, "");
                        }
                    });
                    reportThread.start();
                    // 最多等 5s，超时后让出进程
                    try {
                        reportThread.join(5000L);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag that join cleared, then carries on to the
                        // default handler.
                        Thread.currentThread().interrupt();
                    }
                } catch (Throwable ignore) {
                    // *** 这里也吞异常，绝不能反过来炸 ***
                }

                // 2) 交还系统处理（不改默认崩溃 UI，符合「闪退」语义）
                if (defHandler != null) {
                    // Called last, so the trace is already on disk and the report has had its time
                    // before the process is killed.
                    defHandler.uncaughtException(t, e);
                }
            }
        });

        Log.i(TAG, "巧能手 BaseApplication onCreate（未初始化广告SDK）");
    }

    /**
     * 把完整堆栈写入 files/crash_last.txt 并打印。
     * @return 堆栈文本（供上层上报给后台）
     */
    private String saveCrash(Thread t, Throwable e) throws Exception {
        // The whole report is built in memory first so that exactly the same text is written to
        // the file, logged and returned.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        pw.println("thread=" + t.getName());
        e.printStackTrace(pw);
        // 逐级列出 cause 链（各级堆栈已由上面的 printStackTrace 打出，这里只列摘要）
        Throwable c = e.getCause();
        while (c != null) {
            pw.print("Caused by: ");
            pw.println(c);
            c = c.getCause();
        }

        File dir = getFilesDir();
        File f = new File(dir, "crash_last.txt");
        // append=false overwrites the file, so only the most recent crash is kept.
        FileWriter fw = new FileWriter(f, false);
        fw.write(sw.toString());
        fw.close();
        Log.e("QNS_CRASH", sw.toString());
        return sw.toString();
    }
}
