/*
 * Runs a shell command through su and waits for it to end; on any failure it prints the stack
 * trace and shows the root_denied toast.
 */
package com.bs.smarttouch;

import android.content.Context;
import android.widget.Toast;

import java.io.DataOutputStream;

/**
 * 通过 su 以 root 身份执行命令
 */
public class RootShell {

    private Context context;

    public RootShell(Context context) {
        this.context = context;
    }

    // command 以换行结尾，执行完毕后退出 su
    public void runAsRoot(String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command);
            // The exit line ends the su shell, so waitFor below can return instead of blocking.
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.root_denied, Toast.LENGTH_SHORT).show();
        }
    }
}
