/*
 * Contract for launching a page for a result: subclasses build the Intent from the input and turn
 * the returned Intent and result code into Output, while getSynchronousResult returns null unless
 * overridden.
 */
package contract

import android.content.Context
import android.content.Intent
import app.channel.OtMonitorDbManager

/**
 * 页面跳转Launch方式的Contract
 * @param Input 输入给目标界面的参数类型
 * @param Output 目标界面对外提供的返回
 */
abstract class ResultContract<Input, Output> {
    abstract fun createIntent(context: Context, input: Input): Intent

    open fun getSynchronousResult(context: Context, input: Input?): OtMonitorDbManager? = null

    abstract fun parseResult(intent: Intent?, resultCode: Int): Output
}
