/*
 * Shows a terms-and-conditions screen whose title and HTML body come from the intent extras
 * "titleKey" and "contentKey", with string resources used when either is missing. With no title
 * extra it acts as an agreement step: the agree button appears and leads to
 * DigitalSignatureActivity. With a title it is read-only, and only the back icon, which just
 * closes it, is shown.
 */
package net.ralnovio.viemax

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View
import kotlinx.android.synthetic.main.activity_consultant_tn_c.*

class ConsultantTnCActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consultant_tn_c)

        var mainTitle = intent.getStringExtra("titleKey")
        // A null or blank title switches on agreement mode. INVISIBLE, unlike GONE, keeps the back
        // icon's space in the action bar.
        if (mainTitle.isNullOrBlank()) {
            mainTitle = getString(R.string.terms_conditions)
            btn_agree.visibility = View.VISIBLE
            actionbar_back_icon.visibility = View.INVISIBLE
        } else {
            btn_agree.visibility = View.GONE
            actionbar_back_icon.visibility = View.VISIBLE
        }

        var tnCDescription = getString(R.string.terms_conditions_detail_text)
        var contentTxt = intent.getStringExtra("contentKey")
        if (contentTxt.isNullOrBlank()) {
            contentTxt = tnCDescription
        }

        actionbar_title.text = mainTitle
        tvSubTitle.text = mainTitle
        // The body is parsed as HTML, so tags in the extra or resource are rendered rather than
        // printed.
        tvContent.text = Html.fromHtml(contentTxt)

        actionbar_back_icon.setOnClickListener(this)
        btn_agree.setOnClickListener(this)
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btn_agree -> {
                startActivity(Intent(this, DigitalSignatureActivity::class.java))
                finish()
            }
            R.id.actionbar_back_icon -> {
                finish()
            }
        }
    }
}
