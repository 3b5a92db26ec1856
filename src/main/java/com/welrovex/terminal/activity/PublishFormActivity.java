/*
 * Builds, fills and submits an ad form on an Android screen. init reads the intent extras. For a
 * new ad of type "5" with no module, it first loads commercial sections and shows a section
 * selector; its "Далее" button stores the choice and calls loadForm. In every other case loadForm
 * runs at once. loadForm sends a signed add or edit request, and the formCreation callback turns
 * the reply into photo, duration and field views, kept in its fields list. The send button checks
 * every field and sends their values back to the same address, and in edit mode a confirmed remove
 * sends DELETE there.
 */
package com.welrovex.terminal.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.field.EmlsPhotoSelectorDouble;
import com.welrovex.terminal.field.EmlsPhotoSelectorSimple;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.field.FieldPhotoSelect;
import com.welrovex.terminal.field.FieldPhotoSelect.OnPhotoClickListener;
import com.welrovex.terminal.field.FieldSelector;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.parent.RequestExecutor.Callback;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity, которая производит публикацию заявки с параметрами
 */
public class PublishFormActivity extends EMLSActivity {
	//код результата для того, чтобы сообщить вызывающему свою активити, что нужно обновить выпуски.
	public static final int NEED_TO_UPDATE_EDITIONS = 6; 
	
	private LinearLayout elements_LL;
	private ScrollView base_SV;
	/**
	 * True when the intent carries "IDad". It picks the edit request, the "edit" reply key, PUT
	 * instead of POST, and shows the remove button.
	 */
	private boolean edit;
	private LinearLayout base_LL;

	private Button send_B;
	private ImageButton remove_B;
	
	@Override
	protected void init() {
		setContentView(R.layout.activity_publish_form);
		
		elements_LL = (LinearLayout) findViewById(R.id.ll_publish_form_elements);
		send_B = (Button) findViewById(R.id.b_publish_form_send);
		remove_B = (ImageButton) findViewById(R.id.ib_publish_form_remove);
		base_SV = (ScrollView) findViewById(R.id.sv_pub_form_base);
		base_LL = (LinearLayout) findViewById(R.id.ll_publish_form_base);
		
		edit = getIntent().hasExtra("IDad");
		
		// For an edit with name "X" and pub_date "D", the header becomes "Редактирование: X (D)".
		// A missing name extra is appended as the text "null", as StringBuilder does with a null
		// String.
		StringBuilder label = new StringBuilder();
		if (edit) label.append("Редактирование: ");
		label.append(getIntent().getStringExtra("name"));
		if (getIntent().hasExtra("pub_date"))
			label.append(" (").append(getIntent().getStringExtra("pub_date")).append(")");
		headLabel = label.toString();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		final String module = getIntent().getStringExtra("module");

		// The section step is only for new ads whose type extra is "5" and whose module extra is
		// absent or "0". Edits and other types skip it.
		if (!edit && "5".equals(getIntent().getStringExtra("type")) && (module == null || "0".equals(module))) {
			send_B.setText("Далее");
			final EMLSRequest request = new EMLSSignedRequest("v1.1/ad/commercialsection");
			Utils.addParamsToRequest(request, getIntent().getExtras(), "ID", "type", "operation", "edition");
			// Disables both buttons and starts the header loading indicator until the section
			// reply arrives.
			loadingEffects(true);
			request.execute(new Callback() {
				@Override
				public void handle(boolean success) {
					loadingEffects(false);
					if (!success) {
						showToast(R.string.not_load_form);
						onBackPressed();
					} else {
						try {
							JSONArray sections = request.getJsonArray();
							// Section names are the keys and ids the values, kept in reply order.
							// A repeated name keeps its first position but takes the last id.
							Map<String, String> sectionsIds = new LinkedHashMap<String, String>(sections.length());
							for (int i = 0; i < sections.length(); i++) {
								JSONObject section = sections.getJSONObject(i).getJSONObject("commercialsection");
								sectionsIds.put(section.getString("name"), section.getString("id"));
							}
							final FieldSelector sectionSelector = new FieldSelector(PublishFormActivity.this, "section", "Выберете раздел для подачи строки", sectionsIds, "");
							elements_LL.addView(sectionSelector);
							// Replaces the button action for this step only. loadForm later
							// attaches sendClick through formCreation.
							send_B.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// Stores the chosen id in the intent under the selector's
									// name, which was created as "section". loadForm lists
									// "section" among the extras it adds to its request.
									getIntent().putExtra(sectionSelector.getName(), sectionSelector.getValue());
									// Hides the panel and removes the selector so the real form is
									// built into the same empty container.
									base_LL.setVisibility(View.INVISIBLE);
									elements_LL.removeAllViews();
									loadForm();
								}
							});
							
							// The panel is only revealed once the selector is in place, with the
							// slide-in animation.
							base_LL.startAnimation(AnimationUtils.loadAnimation(PublishFormActivity.this, R.anim.appear_from_bottom));
							base_LL.setVisibility(View.VISIBLE);
						} catch (Exception exc) {
							showToast(R.string.error_in_form);
							Utils.reportError(getSelfRequest().getUrl(), getSelfRequest().getParams(), getSelfRequest().getResponse());
							onBackPressed();
						}
					}
				}
			});
		} else {
			loadForm();
		}
	}
	
	/**
	 * Загрузка формы с данными параметров заявки в зависимости от того, является типом выполняемой операции редактирование или добвление
	 */
	private void loadForm() {
		// Edit mode loads the existing ad with "IDad" as well, relabels the button as save and
		// shows the remove button. Add mode sends the same extras without "IDad".
		if (edit) {
			send_B.setText(R.string.save);
			remove_B.setVisibility(View.VISIBLE);
			EMLSRequest request = new EMLSSignedRequest("v1.1/ad/edit");
			Utils.addParamsToRequest(request, getIntent().getExtras(), "ID", "IDad", "type", "operation", "edition", "subtype", "module", "publication[]", "section");
			request.execute(formCreation);
		} else {
			send_B.setText(R.string.send);
			EMLSRequest request = new EMLSSignedRequest("v1.1/ad/add/");
			Utils.addParamsToRequest(request, getIntent().getExtras(), "ID", "type", "operation", "edition", "subtype", "module", "publication[]", "section");
			request.execute(formCreation);
		}

		loadingEffects(true);		
	}
	
	/**
	 * Handles both the add and the edit reply. Its json and fields are set when the reply is
	 * handled and are read later by sendClick and removeAd, so sending depends on a completed form
	 * load.
	 */
	RequestExecutor.Callback formCreation = new RequestExecutor.Callback() {
		private List<Field> fields;
		private JSONObject json;
		
		@Override
		public void handle(boolean success) {
			loadingEffects(false);
			if (!success) {
				showToast(R.string.not_load_form);
				onBackPressed();
			} else {
				try {
					Easy.start();
					
					// The form definition is the first array element, under "edit" or "add" to
					// match the request sent.
					json = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject(edit ? "edit" : "add");

					// A server error closes the screen after showing its message.
					if (json.has("error")) {
						showToast(json.optString("error-message"));
						onBackPressed();
					} else {
						fields = new LinkedList<Field>();
						// Uses |= rather than || so all three builders run even after one has
						// added views. "Empty form" is raised only when none of the "photo",
						// "nday" and "fields" keys is present.
						boolean fieldsAdded = addPhotosFields();
						fieldsAdded |= addNdayField();
						fieldsAdded |= addFields();
						if (!fieldsAdded) throw new Exception("Empty form");
						// The alert is a top-level key of the reply, beside "fields".
						final String alert = json.optString("alert-message");
						final TextView alert_TV = (TextView) findViewById(R.id.tv_publish_form_info_bottom);
						// A blank or whitespace-only alert hides the bottom text view entirely.
						if (alert == null || alert.trim().equals("")) {
							alert_TV.setVisibility(View.GONE);
						} else {
							alert_TV.setText(alert);
						}
						// The send and remove actions are attached only after the form was built
						// without an exception.
						send_B.setOnClickListener(sendClick);
						remove_B.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								removeAd();
							}
						});
						
						Easy.finish("Создание формы: ");
						
						base_LL.startAnimation(AnimationUtils.loadAnimation(PublishFormActivity.this, R.anim.appear_from_bottom));
						base_LL.setVisibility(View.VISIBLE);
					}
				} catch (Exception exc) {
					showToast(R.string.error_in_form);
					Easy.logE(exc.toString());
					Utils.reportError(getSelfRequest().getUrl(), getSelfRequest().getParams(), getSelfRequest().getResponse());
					onBackPressed();
				}
			}
		}
		
		/**
		 * Удаление объявления после подтверждения в диалоге
		 */
		private void removeAd() {
			final Dialog dialog = new Dialog(PublishFormActivity.this);
			// requestFeature must come before setContentView, or Android throws.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
			dialog.setCanceledOnTouchOutside(true); 
			dialog.setContentView(R.layout.dialog_yes_no);
			dialog.findViewById(R.id.b_yes_no_no).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.findViewById(R.id.b_yes_no_yes).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The DELETE goes to the same address the form was loaded from, its URL plus
					// its parameter string.
					EMLSRequest request = new EMLSSignedRequest(getSelfRequest().getUrl() + getSelfRequest().getParams(), "DELETE");
					loadingEffects(true);
					request.execute(new Callback() {
						@Override
						public void handle(boolean success) {
							loadingEffects(false);
							if (success) {
								try {
									JSONObject entry = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject("edit");
									if (entry.has("error-message")) {
										showMessage(entry.getString("error-message"));
									} else {
										String successStr = entry.optString("success");
	
										// Any success value other than "0" counts as removed,
										// including the empty string optString gives when the key
										// is absent.
										if (successStr != null && !"0".equals(successStr)) {
											showMessage(getString(R.string.ad_removed), true);
											Easy.metricaEvent("adv-remove");
											// Tells the caller to refresh editions once it gets
											// the result.
											setResult(NEED_TO_UPDATE_EDITIONS);
										} else {
											showMessage(R.string.not_removed_ad);
										}
									}
								} catch (JSONException exc) {
									showMessage(R.string.not_removed_ad);
								}
							} else {
								showMessage(R.string.not_removed_ad);
							}
						}
					});
					dialog.dismiss();
				}
			});
			
			((TextView) dialog.findViewById(R.id.tv_yes_no_message)).setText(getIntent().hasExtra("pub_date")? R.string.confirm_remove_ad_printable : R.string.confirm_remove_ad_internet);

			// Showing a dialog on a finishing activity can fail with a window token error, so it
			// is skipped then.
			if (!isFinishing())
				dialog.show();
		}

		
		/**
		 * Добавление полей выбора фотографий из JSON.
		 * При модуле больше нуля добавляется одно поле выбора нескольких фотографий,
		 * иначе отдельные поля для главной фотографии и для остальных.
		 * @return true, если фотографии были в форме
		 * @throws JSONException
		 */
		private boolean addPhotosFields() throws JSONException {
			if (json.has("photo")) {
				// When "photo" is present, "photo-max-count" is required. If it is missing, getInt
				// throws and the whole form fails.
				int max = json.getInt("photo-max-count");
				int mod = 0;
				// A missing or non-numeric module extra leaves mod at 0 and takes the two-field
				// layout.
				try {
					mod = Integer.valueOf(getIntent().getStringExtra("module"));
				} catch (Exception exc) {
				}
				
				if (mod > 0) {
					// With a module above zero, a single double selector holds both the main photo
					// and the others. sendClick later splits it into two parameters.
					EmlsPhotoSelectorDouble photos = new EmlsPhotoSelectorDouble(PublishFormActivity.this, "photomain", "Выберите фото (" + max + "шт.)", max, max, false);
					addPhotosFromJson(json.getJSONArray("photo"), photos);
					fields.add(photos);
					elements_LL.addView(photos);
				} else {
					FieldPhotoSelect mainPhoto = new FieldPhotoSelect(PublishFormActivity.this, "photomain", "Выберите главное фото", 1, 1, true);
					// The same JSON photo list fills both fields. main holds the URL that ended up
					// selected in the main field, or "".
					String main = addPhotosFromJson(json.getJSONArray("photo"), mainPhoto);
					fields.add(mainPhoto);
					elements_LL.addView(mainPhoto);
					
					final EmlsPhotoSelectorSimple photos = new EmlsPhotoSelectorSimple(PublishFormActivity.this, "photoselect", "Выберете фото (не больше " + max + "шт.)", 0, max, false);
					addPhotosFromJson(json.getJSONArray("photo"), photos);
					fields.add(photos);
					elements_LL.addView(photos);
				
					// главная фотография не может быть выбрана среди остальных
					photos.setForbiddenPhoto(main);
					// Keeps the forbidden photo in step when the user picks a different main
					// photo.
					mainPhoto.setOnPhotoClickListener(new OnPhotoClickListener() {
						public void click(String url) {
							photos.setForbiddenPhoto(url);
						}
					});
				}
				
				return true;
			}
			
			return false;
		}
		
		/** Добавляем значения длительности заявки */
		private boolean addNdayField() throws JSONException {
			// The names become the choices and the ids the values. The last entry carrying a
			// "selected" key is preselected, and with none the selection is "".
			if (json.has("nday")) {
				JSONArray arr = json.getJSONArray("nday");
				Map<String, String> dict = new LinkedHashMap<String, String>(arr.length());
				String selected = "";
				for (int i = 0; i < arr.length(); ++i) {
					JSONObject obj = arr.getJSONObject(i);
					String name = obj.getString("name");
					dict.put(name, obj.getString("id"));
					if (obj.has("selected")) selected = name;
				}
				
				FieldSelector nday = new FieldSelector(PublishFormActivity.this, "nday", "Длительность", dict, selected);
				fields.add(nday);
				elements_LL.addView(nday);
				
				return true;
			}
			return false;
		}

		/**
		 * Добавление полей формы из JSON: списки выбора для полей типа "select",
		 * остальные как текстовые поля. На последнее текстовое поле вешается
		 * обработчик, который убирает клавиатуру.
		 * @return true, если поля были в форме
		 * @throws JSONException
		 */
		private boolean addFields() throws JSONException {
			if (json.has("fields")) {
				// The "fields" object is read on its own, so json keeps the top-level keys such
				// as "alert-message".
				JSONObject fieldsJson = json.getJSONObject("fields");
				
				int count = fieldsJson.length();
				// Loops until as many non-null entries as fieldsJson.length() have been read, so
				// the keys "0", "1", ... may have gaps; if some keys are not numeric this never
				// reaches zero.
				for (int i = 0; count > 0; ++i) {
					JSONObject obj = fieldsJson.optJSONObject("" + i);
					if (obj == null) continue;
					--count;
					obj = obj.getJSONObject("field");
					if (obj == null) continue;
					
					// Options are the numeric keys of the field object. Keys such as "id", "name"
					// and "valuetype" fail the digit pattern and are skipped.
					if ("select".equals(obj.optString("valuetype"))) {
						Map<String, String> dict = new LinkedHashMap<String, String>();
						
						Iterator<String> it = obj.keys();
						String selected = "";
						List<Integer> keys = new LinkedList<Integer>();
						while (it.hasNext()) {
							String key = String.valueOf(it.next());
							if (key.matches("[0-9]+")) keys.add(Integer.valueOf(key));
						}
						// Sorting as integers gives keys "0", "2", "10" the order 0, 2, 10, where
						// string order would put "10" before "2".
						Collections.sort(keys);
						
						for (Integer key : keys) {
							JSONObject val = obj.getJSONObject(key.toString()).getJSONObject("value");
							String name = val.getString("value");
							dict.put(name, val.getString("id"));
							if (val.has("selected")) selected = name;
						}
						
						// The view name is "field_" plus the server id, so id 17 gives "field_17".
						// sendClick posts the value under that name.
						FieldSelector field = new FieldSelector(PublishFormActivity.this, "field_" + obj.getString("id"), obj.getString("name"), dict, selected); 
						// A "noempty" value of 1 marks the selector as required, and any other
						// value leaves it optional.
						if (obj.optInt("noempty", 0) == 1) field.setNoEmpty(); 
						fields.add(field);
						elements_LL.addView(field);
					} else {
						// For text fields "value" is required. A missing "length" or "noempty"
						// reads as 0, so the field is then not required.
						FieldEditText field = new FieldEditText(PublishFormActivity.this, "field_" + obj.getString("id"), obj.optString("name"), obj.optString("help"), obj.getString("value"), obj.optInt("length"), obj.optInt("noempty") == 1); 
						fields.add(field);
						elements_LL.addView(field);
					}
				}
				
				// addFields runs last, so this checks the last field added overall. Only a text
				// field there gets the Enter action that hides the keyboard.
				if (fields.size() > 0) {
					Field field = fields.get(fields.size() - 1);
					if (field instanceof FieldEditText) {
						final FieldEditText lastField = (FieldEditText)field;
						lastField.setEnterClick(new OnClickListener() {
							public void onClick(View v) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(lastField.getWindowToken(), 0);
							}
						});
					}
				}
			} else {
				return false;
			}
			
			return true;
		}
		
		/** Добавляем обработчик нажатия на кнопку отправки данного полей */
		View.OnClickListener sendClick = new OnClickListener() {
			// Fields are checked in the order they were added. The first failure shows its
			// message, scrolls to it, focuses it, and nothing is sent.
			public void onClick(View v) {
				for (Field field : fields) {
					if (!field.check()) {
						showToast(field.errorMessage());
						
						base_SV.smoothScrollTo(0, field.getTop());
						field.requestFocus();
						return;
					}
				}
				
				
				EMLSRequest request;
				if (edit) {
					// An edit sends PUT to the form URL. It drops the first character of the
					// form's parameter string and sends the rest as body parameters.
					request = new EMLSSignedRequest(getSelfRequest().getUrl(), "PUT");
					request.setParamStringToPostParams(getSelfRequest().getParams().substring(1, getSelfRequest().getParams().length()));
				} else {
					// An add posts to the URL with its parameters, plus "payforallday" only when
					// that extra exists.
					request = new EMLSSignedRequest(getSelfRequest().getUrl() + getSelfRequest().getParams(), "POST");
					if (getIntent().hasExtra("payforallday")) {
						request.addParams("payforallday", getIntent().getStringExtra("payforallday"));
					}
				}
				for (Field field : fields) {
					switch (field.type) {
					// Type 'd' fields are cast to the double photo selector and give two
					// parameters, "photomain" and "photoselect". Every other field posts its value
					// under its own name.
					case 'd': {
						EmlsPhotoSelectorDouble photo = (EmlsPhotoSelectorDouble) field;
						request.addPostParams("photomain", photo.getValue());
						request.addPostParams("photoselect", photo.getOtherValues());
						break;
					}
					default:
						request.addPostParams(field.getName(), field.getValue());
					}
				}
				
				// "payment-type" is always sent as "0".
				request.addPostParams("payment-type", "0");
				
				loadingEffects(true);
				request.execute(new Callback() {
					@Override
					public void handle(boolean success) {
						loadingEffects(false);
						if (success) {
							try {
								// This local json shadows the callback's field, so the form
								// definition itself is left untouched.
								JSONObject json = request.getJsonArray().getJSONObject(0).getJSONObject(edit ? "edit" : "add");
								if (json.has("error-message")) {
									// Server errors may contain <br>, which is turned into line
									// breaks for the message.
									showMessage(json.getString("error-message").replaceAll("<br>", "\n"));
								} else {
									String succ = json.optString("success");
									
									// Uses the same success rule as removal. Only a new ad sets
									// NEED_TO_UPDATE_EDITIONS and logs the metric event, while an
									// edit just shows its message.
									if (succ != null && !"0".equals(succ)) {
										if (edit) {
											showMessage(getString(R.string.ad_edited), true);
										} else {
											showMessage(getString(R.string.ad_published), true);
											setResult(NEED_TO_UPDATE_EDITIONS);
											Easy.metricaEvent("adv-add");
										}
									} else {
										showMessage(R.string.send_request_later);
									}
								}
							} catch (JSONException e) {
								showMessage(R.string.send_request_later);
							}
						} else {
							showMessage(R.string.send_request_later);
						}
					}
				});
			}
		};
	};

	/**
	 * Добавление фотографий из JSON в поле выбора и отметка выбранных.
	 * @return url выбранной фотографии или пустая строка
	 * @throws JSONException
	 */
	private String addPhotosFromJson(JSONArray photos, FieldPhotoSelect field) throws JSONException {
		// Adds every photo by its "url_big" and "id", then marks some as selected. A field that is
		// not EmlsPhotoSelectorSimple selects photos with "selected" above 0, and the last one its
		// select accepts is returned. A simple selector selects only values above 1 and always
		// returns "". A photo with selected 1 is thus marked in the main field only, and one with
		// 2 in both.
		String selectedUrl = "";
		
		boolean simple = field instanceof EmlsPhotoSelectorSimple;
		
		for (int i = 0; i < photos.length(); ++i) {
			JSONObject obj = photos.getJSONObject(i);
			String url = obj.getString("url_big");
			field.addPhoto(url, obj.getString("id"));

			int selected = 0;
			try {
				// optInt gives 0 when the key is missing or not numeric.
				selected = obj.optInt("selected");
			} catch (Exception e) {}
			if (!simple && selected > 0 && field.select(url)) selectedUrl = url;
			if (simple && selected > 1) field.select(url);
		}
		
		return selectedUrl;
	}
	
	/** Эффекты загрузки */
	private void loadingEffects(boolean loading) {
		// Both buttons stay disabled while a request runs, so the form cannot be sent or removed
		// twice at once.
		send_B.setEnabled(!loading);
		remove_B.setEnabled(!loading);
		
		if (loading) head.startLoading();
		else head.finishLoading();
	}
}
