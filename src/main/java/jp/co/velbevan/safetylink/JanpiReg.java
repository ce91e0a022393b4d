/*
 * Lets the user file a safety report for one message. onCreate copies the message ID from the
 * "data" extra and asks JanpiInfoAPI for the user's stored profile; only when that succeeds does
 * setData build the screen. setData wires buttons that toggle the 0/1 answer flags and the UseType
 * destination sum on _Janpi. When Ext_link is above 1, setJanpiInfo inflates ten profile rows,
 * putting their widgets in _edit and the rows in _row in the same order. updateData copies the
 * fields back into _InfoData, checks that an answer and a destination are chosen, and posts both
 * objects through JanpiRegAPI; a rejected post highlights the offending row through setError.
 */
package jp.co.velbevan.safetylink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velbevan.safetylink.WebAPI.JanpiInfoAPI;
import jp.co.velbevan.safetylink.WebAPI.JanpiRegAPI;
import jp.co.velbevan.safetylink.common.Common;
import jp.co.velbevan.safetylink.model.AnswerRegData;
import jp.co.velbevan.safetylink.model.JanpiData;
import jp.co.velbevan.safetylink.model.JanpiInfoData;

public class JanpiReg  extends BaseActivity {

	/**
	 * Request passed in by the caller; its Ext_link picks the title, whether the destination
	 * choice is offered, and whether the profile rows are built.
	 */
	private AnswerRegData _ans_reg_data	 = null;
	/**
	 * Profile returned by JanpiInfoAPI; it stays null until complete fires, and setData,
	 * setJanpiInfo and updateData all read it, so none of them may run before the load succeeds.
	 */
	private JanpiInfoData _InfoData	= null;
	/**
	 * Report being built; the answer flags and UseType change on each tap and are sent exactly as
	 * they stand when the user posts.
	 */
	private JanpiData 	_Janpi	= new JanpiData();
	/**
	 * Value widgets of the profile rows in insertion order: indices 5 and 7 are plain TextViews
	 * for prefecture and sex, all others are EditTexts, which is why updateData casts by position
	 * and skips those two.
	 */
	private ArrayList<Object> _edit = new ArrayList<Object>();
	/**
	 * Whole row views in the same order as _edit, used only by setError to colour the row of a
	 * rejected field; empty when the profile section was never built.
	 */
	private ArrayList<View> _row = new ArrayList<View>();
	
	  @Override
	    protected void onCreate(final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_janpi_reg);
	        // The result is set to OK up front, so the caller receives RESULT_OK however this
	        // screen finishes, including through the cancel button.
	        setResult(RESULT_OK);

	        Intent intent = getIntent();
            _ans_reg_data = (AnswerRegData)intent.getSerializableExtra("data");
            _Janpi.ReportID = _ans_reg_data.MessageID;

            // setData is called only from the success callback because it reads _InfoData, so
            // every listener on the screen is attached only after the profile has loaded.
            new JanpiInfoAPI(this).GetJanpiInfo(new JanpiInfoAPI.JanpiInfoListener() {
				@Override
				public void complete(JanpiInfoData data,
						ArrayList<JanpiData> janpi) {
					_InfoData = data;
					setData();
				}
				@Override
				public void fail(int code) {
					// The failure code is appended in parentheses to the shared communication
					// error text; for example, code 404 shows the message followed by "(404)".
					showErrDlg(getString(R.string.common_err_communicati) + "("+ String.valueOf(code)+")");
				}
			});
	  }

    private void setData() {
		// Ext_link: 1 = Twitter, 2 = Janpi, 3 = both
		if (_ans_reg_data.Ext_link == 1) {
			((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_safety_T));
		}
		if (_ans_reg_data.Ext_link == 2) {
			((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_safety_J));
		}
		if (_ans_reg_data.Ext_link == 3) {
			((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_safety_JT));
		}
	  
		// Content
		((TextView)findViewById(R.id.txtAns1)).setText(Common.shaerdInstance().JANPI_LIST[0]);
		findViewById(R.id.txtAns1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			// Each of the four answer buttons flips only its own flag between 0 and 1. A flag
    			// set to 1 gets white text on the selected border, and one set back to 0 gets dark
    			// grey text on the plain border. Because the flags are independent, any mix may be
    			// chosen.
    			if (_Janpi.Safety == 0) {
    				_Janpi.Safety = 1;
        			((TextView)v).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
        			v.setBackgroundResource(R.drawable.dr_border_select);
    			} else {
    				_Janpi.Safety = 0;
        			((TextView)v).setTextColor(Color.rgb(0x33,0x33,0x33));
        			v.setBackgroundResource(R.drawable.dr_border);
    			}
            }
        });
	  
		((TextView)findViewById(R.id.txtAns2)).setText(Common.shaerdInstance().JANPI_LIST[1]);
		findViewById(R.id.txtAns2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (_Janpi.Home == 0) {
    				_Janpi.Home = 1;
        			((TextView)v).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
        			v.setBackgroundResource(R.drawable.dr_border_select);
    			} else {
    				_Janpi.Home = 0;
        			((TextView)v).setTextColor(Color.rgb(0x33,0x33,0x33));
        			v.setBackgroundResource(R.drawable.dr_border);
    			}
            }
        });
	  
		((TextView)findViewById(R.id.txtAns3)).setText(Common.shaerdInstance().JANPI_LIST[2]);
		findViewById(R.id.txtAns3).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (_Janpi.Damage == 0) {
    				_Janpi.Damage = 1;
        			((TextView)v).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
        			v.setBackgroundResource(R.drawable.dr_border_select);
    			} else {
    				_Janpi.Damage = 0;
        			((TextView)v).setTextColor(Color.rgb(0x33,0x33,0x33));
        			v.setBackgroundResource(R.drawable.dr_border);
    			}
            }
        });
	  
		((TextView)findViewById(R.id.txtAns4)).setText(Common.shaerdInstance().JANPI_LIST[3]);
		findViewById(R.id.txtAns4).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			if (_Janpi.Shelter == 0) {
    				_Janpi.Shelter = 1;
        			((TextView)v).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
        			v.setBackgroundResource(R.drawable.dr_border_select);
    			} else {
    				_Janpi.Shelter = 0;
        			((TextView)v).setTextColor(Color.rgb(0x33,0x33,0x33));
        			v.setBackgroundResource(R.drawable.dr_border);
    			}
            }
        });
	  
		((EditText)findViewById(R.id.editComment)).setHint(R.string.janpiRegView_comment_plch);
		
	
		// Regist: UseType is a sum of 1 (Twitter) and 2 (Janpi)
		if (_ans_reg_data.Ext_link == 3) {
			// With both destinations available, Janpi starts selected (UseType 2) and Twitter
			// unselected, matching the colours set just below.
			_Janpi.UseType = 2;
			((TextView)findViewById(R.id.txtJanpi)).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
			findViewById(R.id.txtJanpi).setBackgroundResource(R.drawable.dr_border_select);

			findViewById(R.id.txtJanpi).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			// Adds or removes the 2 part of the sum: from 1 a tap gives 3, and from 3 a
	    			// tap gives 1. The Twitter button does the same with 1, so starting from 2 the
	    			// value always stays within 0 to 3.
	    			if (_Janpi.UseType == 0 || _Janpi.UseType == 1) {
	    				_Janpi.UseType = _Janpi.UseType + 2;
	    				((TextView)v).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
	        			v.setBackgroundResource(R.drawable.dr_border_select);
	    			} else {
	    				_Janpi.UseType = _Janpi.UseType - 2;
	    				((TextView)v).setTextColor(Color.rgb(0x33,0x33,0x33));
	        			v.setBackgroundResource(R.drawable.dr_border);
	    			}
	            }
	        });
		  
			findViewById(R.id.txtTwitter).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	    			if (_Janpi.UseType == 0 || _Janpi.UseType == 2) {
	        			_Janpi.UseType = _Janpi.UseType + 1;
	        			((TextView)v).setTextColor(Color.rgb(0xFF,0xFF,0xFF));
	        			v.setBackgroundResource(R.drawable.dr_border_select);
	    			} else {
	        			_Janpi.UseType = _Janpi.UseType - 1;
	        			((TextView)v).setTextColor(Color.rgb(0x33,0x33,0x33));
	        			v.setBackgroundResource(R.drawable.dr_border);
	    			}
	            }
	        });
		} else {
			// With a single destination the value is taken as is and the whole choice layout is
			// removed, so the user cannot change it on this screen.
			_Janpi.UseType = _ans_reg_data.Ext_link;
			LinearLayout layout = (LinearLayout)findViewById(R.id.RegistLayout);
	        layout.removeAllViews();
		}
		// The profile rows are built only for Ext_link above 1; updateData repeats this test, and
		// setError relies on _row staying empty otherwise.
		if (_ans_reg_data.Ext_link > 1) {
			setJanpiInfo();
		}
	  
		((TextView)findViewById(R.id.txtPrivacy)).setText(Html.fromHtml(getString(R.string.janpiRegView_j_privacy)));
		findViewById(R.id.txtPrivacy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // Opens the privacy address from resources with whatever app handles ACTION_VIEW
			    // for it.
			    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.privacy_url)));
			    startActivity(intent);
			}
		});
	
		// Footer
		View updateButton = findViewById(R.id.btnUpdate);
		// The update and register buttons run the same validation and post.
		updateButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(final View v) {
		    	// Post
		    	updateData();
		        
		    }    
		});
		
		View view = findViewById(R.id.btnReg);
		view.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(final View v) {
		    	// Post
		    	updateData();
		        
		    }
		    
		});
		
		Button backbutton = (Button)findViewById(R.id.btnCan);
		(backbutton).setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(final View v) {
					finish();
		        } 
		});
	  
		
    }

	private void setJanpiInfo() {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout)findViewById(R.id.JanpiLayout);
        
        // Rows are inflated without a parent and appended to JanpiLayout one by one. The order of
        // the _edit and _row additions fixes the indices used by updateData, setError and the two
        // picker dialogs, so inserting or moving a row means renumbering all of them.
        View titleRow = inflater.inflate(R.layout.cell_d_title, null);
        ((TextView)titleRow.findViewById(R.id.menuTitle)).setText(getString(R.string.janpiRegView_j_info));
        layout.addView(titleRow);
        
        View seiRow = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView)seiRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_sei));
        ((TextView)seiRow.findViewById(R.id.txtSubTitle)).setText(getString(R.string.janpiRegView_j_sei_kanji));
		EditText seiEdit = (EditText)seiRow.findViewById(R.id.editText);
		seiEdit.setHint(R.string.janpiRegView_j_sei_plch);
		seiEdit.setText(_InfoData.Sei);
		_edit.add(seiEdit);
		_row.add(seiRow);
        layout.addView(seiRow);
        
        View meiRow = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView)meiRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_mei));
        ((TextView)meiRow.findViewById(R.id.txtSubTitle)).setText(getString(R.string.janpiRegView_j_mei_kanji));
        // INVISIBLE hides the mark but keeps its space, so this row's text lines up with the
        // surname row, which shows the mark.
        meiRow.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
		EditText meiEdit = (EditText)meiRow.findViewById(R.id.editText);
        meiEdit.setHint(R.string.janpiRegView_j_mei_plch);
        meiEdit.setText(_InfoData.Mei);
        _edit.add(meiEdit);
		_row.add(meiRow);
        layout.addView(meiRow);

        View seiKanaRow = inflater.inflate(R.layout.cell_j_normal_edit, null);
		((TextView)seiKanaRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_sei_h));
		((TextView)seiKanaRow.findViewById(R.id.txtSubTitle)).setText(getString(R.string.janpiRegView_j_sei_hiragana));
		seiKanaRow.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
		EditText seiKanaEdit = (EditText)seiKanaRow.findViewById(R.id.editText);
		seiKanaEdit.setHint(R.string.janpiRegView_j_sei_h_plch);
		seiKanaEdit.setText(_InfoData.Sei_kana);
		_edit.add(seiKanaEdit);
		_row.add(seiKanaRow);
		layout.addView(seiKanaRow);

        View meiKanaRow = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView)meiKanaRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_mei_h));
        ((TextView)meiKanaRow.findViewById(R.id.txtSubTitle)).setText(getString(R.string.janpiRegView_j_mei_hiragana));
        meiKanaRow.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
		EditText meiKanaEdit = (EditText)meiKanaRow.findViewById(R.id.editText);
		meiKanaEdit.setHint(R.string.janpiRegView_j_mei_h_plch);
		meiKanaEdit.setText(_InfoData.Mei_kana);
		_edit.add(meiKanaEdit);
		_row.add(meiKanaRow);
        layout.addView(meiKanaRow);
		
		// Telephone (hidden)
		View telRow = inflater.inflate(R.layout.cell_j_2line_edit, null);
		((TextView)telRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_tel));
		((TextView)telRow.findViewById(R.id.txtSubTitle)).setText(getString(R.string.janpiRegView_j_tel_desc));
		telRow.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
		EditText telEdit = (EditText)telRow.findViewById(R.id.editText);
		telEdit.setHint(R.string.janpiRegView_j_tel_plch);
		telEdit.setText(_InfoData.Tel);
		_edit.add(telEdit);
		_row.add(telRow);
		// The phone row is hidden but still added, so index 4 stays filled and the loaded phone
		// value is sent back in updateData.
		telRow.setVisibility(View.GONE);
		layout.addView(telRow);
		
		// Prefecture (index 5 in _edit)
        View prefRow = inflater.inflate(R.layout.parts_contact_adress, null);
        ((TextView)prefRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_pref));
        prefRow.findViewById(R.id.txtMark).setVisibility(View.VISIBLE);
        TextView PrefView = ((TextView)prefRow.findViewById(R.id.txtValue));
        // Pref is used directly as an index into PREF_LIST, so the loaded value must lie within
        // the list's bounds; the same holds for Sex and SEX_LIST below.
        PrefView.setText(Common.shaerdInstance().PREF_LIST[_InfoData.Pref]);
		_edit.add(PrefView);
		_row.add(prefRow);
        prefRow.findViewById(R.id.btnAddress).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        		builder.setTitle(getString(R.string.CntctAddress_address));
        		builder.setItems(Common.shaerdInstance().PREF_LIST, new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {
        		    	// The chosen position is stored straight into _InfoData, which is why
        		    	// updateData never reads index 5 back.
        		    	_InfoData.Pref = which;
        		    	((TextView)_edit.get(5)).setText(Common.shaerdInstance().PREF_LIST[_InfoData.Pref]);
        		    }

        		});
        		builder.show();
        	}
        });
        layout.addView(prefRow);
        
        View cityRow = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView)cityRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_city));
        ((TextView)cityRow.findViewById(R.id.txtSubTitle)).setText(" ");
		EditText   cityEdit = (EditText)cityRow.findViewById(R.id.editText);
		cityEdit.setHint(R.string.janpiRegView_j_city_plch);
		cityEdit.setText(_InfoData.City);
		_edit.add(cityEdit);
		_row.add(cityRow);
        layout.addView(cityRow);

        // Sex (index 7 in _edit)
        View sexRow = inflater.inflate(R.layout.parts_contact_adress, null);
        ((TextView)sexRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_sex));
        TextView Sextextview = ((TextView)sexRow.findViewById(R.id.txtValue));
        Sextextview.setText(Common.shaerdInstance().SEX_LIST[_InfoData.Sex]);
		_edit.add(Sextextview);
		_row.add(sexRow);
        sexRow.findViewById(R.id.btnAddress).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        		builder.setTitle(getString(R.string.janpiRegView_j_sex));
        		builder.setItems(Common.shaerdInstance().SEX_LIST, new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {
        		    	// As with prefecture, the pick is saved immediately, so the TextView at
        		    	// index 7 is only a display.
        		    	_InfoData.Sex = which;
        		    	((TextView)_edit.get(7)).setText(Common.shaerdInstance().SEX_LIST[_InfoData.Sex]);
        		    }

        		});
        		builder.show();
        	}
        });
        layout.addView(sexRow);
        
        View ageRow = inflater.inflate(R.layout.cell_j_normal_edit, null);
        ((TextView)ageRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_age));
        ((TextView)ageRow.findViewById(R.id.txtSubTitle)).setText(" ");
        ageRow.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
		EditText ageEdit = (EditText)ageRow.findViewById(R.id.editText);
		ageEdit.setHint(R.string.janpiRegView_j_age_plch);
		ageEdit.setText(_InfoData.Age);
		_edit.add(ageEdit);
		_row.add(ageRow);
        layout.addView(ageRow);

        // Mail address (hidden)
        View mailRow = inflater.inflate(R.layout.cell_j_2line_edit, null);
        ((TextView)mailRow.findViewById(R.id.txtTitle)).setText(getString(R.string.janpiRegView_j_mail));
        ((TextView)mailRow.findViewById(R.id.txtSubTitle)).setText(" ");
        mailRow.findViewById(R.id.txtMark).setVisibility(View.INVISIBLE);
		EditText mailEdit = (EditText)mailRow.findViewById(R.id.editText);
		mailEdit.setHint(R.string.janpiRegView_j_mail_plch);
		mailEdit.setText(_InfoData.Email);
		_edit.add(mailEdit);
		_row.add(mailRow);
        // Hidden like the phone row and kept at index 9, so the email value is read back and sent
        // with the rest.
        mailRow.setVisibility(View.GONE);
		layout.addView(mailRow);
		
	}

	private void updateData() {
		// The fields are read only when setJanpiInfo built them; otherwise _edit is empty and
		// _InfoData is sent as it was loaded.
		if (_ans_reg_data.Ext_link > 1) {
			_InfoData.Sei = ((EditText)_edit.get(0)).getText().toString();
			_InfoData.Mei = ((EditText)_edit.get(1)).getText().toString();
			_InfoData.Sei_kana = ((EditText)_edit.get(2)).getText().toString();
			_InfoData.Mei_kana = ((EditText)_edit.get(3)).getText().toString();
			_InfoData.Tel = ((EditText)_edit.get(4)).getText().toString();
			_InfoData.City = ((EditText)_edit.get(6)).getText().toString();
			_InfoData.Age = ((EditText)_edit.get(8)).getText().toString();
			_InfoData.Email = ((EditText)_edit.get(9)).getText().toString();
		}
		// At least one of the four answers must be chosen before posting.
		if (_Janpi.Safety == 0 && _Janpi.Home == 0 && _Janpi.Damage == 0 && _Janpi.Shelter == 0) {
			showErrDlg(getString(R.string.JanpiRegView_err_content_not_select));
			return;
		}
		// UseType 0 means both destination buttons have been switched off.
		if (_Janpi.UseType == 0) {
			showErrDlg(getString(R.string.JanpiRegView_err_send_not_select));
			return;
		}
		_Janpi.Comment = ((EditText)findViewById(R.id.editComment)).getText().toString();
	
		// The report and the profile are sent together, even when the profile rows were not shown.
		new JanpiRegAPI(this).registJanpi(_Janpi,_InfoData,new JanpiRegAPI.JanpiRegListener() {
				@Override
				public void complete(int status, String error_col, String error_msg) {
	
					// Status 0 closes the screen; any other status shows the server's message and
					// marks the row whose key matches error_col.
					if (status == 0) {
						finish();
					} else {
						showErrDlg(error_msg);
						setError(error_col);
					}
				}
				@Override
				public void fail(int code) {
					// The failure code is appended in parentheses to the shared registration error
					// text.
					showErrDlg(getString(R.string.common_err_regist) + "("+ String.valueOf(code)+")");
				}
			});
	
	}
	private void setError(final String error) {
		// The info rows exist only when setJanpiInfo() was called
		if (_row.isEmpty()) {
			return;
		}
		// Each server column key maps to the row at the matching _row index. errorHelper paints
		// the matching row and resets the others, so any highlight from an earlier failed post is
		// cleared.
		errorHelper(error,"SEI",_row.get(0));
		errorHelper(error,"MEI",_row.get(1));
		errorHelper(error,"SEI_KANA",_row.get(2));
		errorHelper(error,"MEI_KANA",_row.get(3));
		errorHelper(error,"TEL",_row.get(4));
		errorHelper(error,"PREFECTURE_ID",_row.get(5));
		errorHelper(error,"CITY",_row.get(6));
		errorHelper(error,"SEX",_row.get(7));
		errorHelper(error,"AGE",_row.get(8));
		errorHelper(error,"EMAIL",_row.get(9));

	}
	private void errorHelper(final String error , final String msg, final View view) {
		// The match is exact and case-sensitive: only an error equal to "CITY" colours row 6, and
		// an unknown key leaves all ten rows white.
		if (error.equals(msg)) {
			view.setBackgroundColor(Color.parseColor("#FF8CE6"));
		} else {
			view.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}
	}
}
