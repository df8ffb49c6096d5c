/*
 * Login screen that checks the account and password fields, posts them to the login endpoint
 * through a request chain started by HttpThread, and on success saves the returned user map as
 * JSON in the "session" preferences under "user". It then renews the application's HTTP helper
 * and, from the confirmation callback, closes itself and opens MainActivity. onCreateView keeps
 * overwriting mView during inflation, and onCreate then resets it to the content root before
 * setViewData runs, so setViewData depends on that order.
 */
package com.velnevo.wms.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.example.store_helper.utils.HttpUtil
import com.google.gson.Gson
import com.velnevo.wms.MainActivity
import com.velnevo.wms.MyApplication
import com.velnevo.wms.R

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LoginActivity : BaseActivity() {
    lateinit var mView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_login)
        // setViewData looks its views up under mView, so mView is the content root here, whatever
        // parent onCreateView saw last during inflation.
        mView = findViewById(android.R.id.content)
        setViewData()

    }

    /**
     * Keeps the last non-null parent seen during inflation (onCreate then sets the content root).
     * Calls with a null parent leave mView unchanged.
     */
    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        parent?.let {
            mView = it
        }
        return super.onCreateView(parent, name, context, attrs)
    }



    /**
     * Needs mView assigned first. It reads both fields only when the button is tapped, so each tap
     * sends the current text.
     */
    fun setViewData() {
        val btn = mView.findViewById<Button>(R.id.login_btn)
        val accountEdit = mView.findViewById<EditText>(R.id.account)
        val passwordEdit = mView.findViewById<EditText>(R.id.password)
        btn.setOnClickListener {
            val account = accountEdit.text.toString()
            val password =  passwordEdit.text.toString()
            // Only an exactly empty string is rejected. A value of spaces such as "  " passes this
            // check and is sent.
            if (account == "") {
                showConfirmTip("请输入账号")
                return@setOnClickListener
            }
            if (password == "") {
                showConfirmTip("请输入密码")
                return@setOnClickListener
            }
            this.login(account, password)
        }
    }

    /**
     * The request is a builder chain. Nothing is sent until start() runs, after the URL, method,
     * parameters and listener are set.
     */
    fun login(account: String, password: String) {
        this.HttpThread()
                .setUrl("user/User/Login")
                .setRequestMethod(HttpUtil.POST)
                .setParams(mapOf("account" to account, "password" to password))
                .setHttpListener(object: HttpListener {
                    override fun success(data: Any?) {
                        Log.d("user",data.toString())
                        // The cast is unchecked, so a null or non-map payload throws here before
                        // anything is stored.
                        val user = data as Map<String, Any>
                        val userJson = Gson().toJson(user)
                        // commit() writes synchronously, so the read on the next line, used only
                        // for logging, sees the new value.
                        getSharedPreferences("session", MODE_PRIVATE).edit().putString("user", userJson).commit()
                        val value = getSharedPreferences("session", MODE_PRIVATE).getString("user", "")
                        Log.d("userSession",value)
                        (application as MyApplication).renewHttpUtil()
                        showConfirmCallback("登录成功") {
                            // 切回 UI 线程后关闭登录页并进入主页
                            doAsync {
                                uiThread {
                                    // Finishing first removes the login page from the back stack,
                                    // so Back from MainActivity does not return here.
                                    finish()
                                    val newIntent = Intent(baseContext, MainActivity::class.java)
                                    startActivity(newIntent)
                                }
                            }
                        }
                    }

                    // The numeric code is ignored. Only the message is shown, and the user stays
                    // on this page.
                    override fun error(code: Double, msg: String) {
                        showConfirmTip(msg)
                    }
                })
                .start()
    }
}
