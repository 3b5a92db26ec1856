/*
 * Loads an object form from the server, builds field views from its JSON, and submits their values
 * to add a new object or edit an existing one. init sends the form request, and its callback calls
 * createForm. createForm first links the address selectors through bindAddressFields, then adds
 * the fields, the expand button and the send button, and finally lets applyState restore a saved
 * draft. Fields marked important are shown at once; the rest wait in a second list until the
 * expand button moves them in. In add mode the shown values are kept as a per-category draft in
 * user preferences on back press, and the draft is removed once an object is created.
 */
package com.welrovex.terminal.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welrovex.terminal.R;
import com.welrovex.terminal.database.DBAdapter;
import com.welrovex.terminal.database.DatabaseInvoker;
import com.welrovex.terminal.database.DatabaseTask;
import com.welrovex.terminal.field.Field;
import com.welrovex.terminal.field.FieldClusteredSelector;
import com.welrovex.terminal.field.FieldEditText;
import com.welrovex.terminal.field.FieldSelector;
import com.welrovex.terminal.field.TextFieldFactory;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.parent.EMLSActivity;
import com.welrovex.terminal.parent.RequestExecutor;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.EMLSRequest;
import com.welrovex.terminal.util.EMLSSignedRequest;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.FieldsDescriptor;
import com.welrovex.terminal.util.Storage;
import com.welrovex.terminal.util.Utils;
import com.welrovex.terminal.view.YesNoDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends EMLSActivity {
  /**
   * True when editing an existing object (the default when the intent has no "edit" extra), false
   * when adding. It picks the form endpoint, the HTTP method, the labels and whether drafts are
   * kept.
   */
  private boolean edit;
  /**
   * Object id from the intent. It is sent only in edit mode, as a form request param and as a post
   * param on save.
   */
  private String id;
  /**
   * Category from the intent "type" extra. It serves as the server path segment, as the key of the
   * save response object and as part of the draft preference key.
   */
  private String category;
  private ScrollView base_SV;
  private LinearLayout container_LL;
  /**
   * Fields that are visible, validated and submitted. It starts with the address selectors and
   * important fields, and gains the rest when expand runs.
   */
  private List<Field> fields;
  /**
   * Non-important fields that are built but not added to the layout until the show-all button is
   * pressed.
   */
  private List<Field> fieldsNotImportant;
  private TextFieldFactory factory;
  private Button send_B;
  private Button showAll_B;
  /**
   * Click handler that reveals fieldsNotImportant. It stays null when every field is important,
   * which applyState checks before calling it.
   */
  private OnClickListener expand;
  /**
   * Set after a successful add so that onBackPressed does not write the just-submitted values back
   * as a draft.
   */
  private boolean created;

  @Override
  protected void init() {
    setContentView(R.layout.activity_edit);
    container_LL = (LinearLayout) findViewById(R.id.ll_add_container);
    base_SV = (ScrollView) findViewById(R.id.sv_add_base);
    send_B = (Button) getLayoutInflater().inflate(R.layout.view_button, null);
    showAll_B = new Button(this);
    fields = new LinkedList<Field>();
    fieldsNotImportant = new LinkedList<Field>();
    factory = new TextFieldFactory("address_block", this);
    edit = getIntent().getBooleanExtra("edit", true);
    category = getIntent().getStringExtra("type");
    if (edit) {
      head.setLabel(getString(R.string.edition_object));
    } else {
      // In add mode the title is looked up by category in a raw descriptor separated by ':'.
      String headline = new FieldsDescriptor(getResources().openRawResource(
          R.raw.category_descriptor_add_objects), ":", false).get(category);
      head.setLabel(headline);
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        (int) getResources().getDimension(R.dimen.h_standard_element));
    int margin = (int) getResources().getDimension(R.dimen.m_default);
    params.setMargins(margin, margin, margin, margin);
    send_B.setLayoutParams(params);
    send_B.setText(edit ? R.string.save : R.string.add_object);
    showAll_B.setLayoutParams(params);
    showAll_B.setText(R.string.show_all_fields);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
      showAll_B.setBackground(getResources().getDrawable(R.drawable._state_button_grey));
    } else {
      showAll_B.setBackgroundDrawable(getResources().getDrawable(R.drawable._state_button_grey));
    }
    showAll_B.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_payments));
    id = getIntent().getStringExtra("id");
    // The category is mapped to a server code through a space-separated raw descriptor and sent as
    // "base".
    FieldsDescriptor categoryCodes = new FieldsDescriptor(getResources().openRawResource(
        R.raw.category_codes), " ", false);
    EMLSRequest request = new EMLSSignedRequest(edit ? "v1.1/formedit/" : "v1.1/formadd/");
    if (edit)
      request.addParams("ID", id);
    request.addParams("base", categoryCodes.getDescription(category));

    head.startLoading();
    request.execute(new RequestExecutor.Callback() {
      @Override
      public void handle(boolean success) {
        head.finishLoading();
        // A server error message takes priority over the status code, and the activity stays open
        // to show it.
        String error = getSelfRequest().getJson().optString("error-message", "");
        if (!"".equals(error)) {
          showMessage(error, true);
        } else if (getSelfRequest().getCode() != 200) {
          showToast("Не удалось загрузить форму");
          onBackPressed();
        } else {
          try {
            // The form sits under the first array element, keyed by the same name as the endpoint.
            JSONObject response = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject(edit ? "formedit" : "formadd");
            // An optional question is shown as a dialog that cannot be dismissed by touching
            // outside it, while the form is still built underneath. Answering no leaves the
            // screen; yes only closes the dialog.
            if (response.has("question")) {
              final YesNoDialog dialog = new YesNoDialog(EditActivity.this);
              dialog.setMessage(response.getString("question-title") + "\n\n" + response.getString("question"));
              dialog.setYesClick(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialog.dismiss();
                }
              });
              dialog.setNoClick(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  dialog.dismiss();
                  EditActivity.this.onBackPressed();
                }
              }, true);
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }
            JSONArray serialised = response.getJSONArray("fields");
            createForm(serialised);
          } catch (JSONException e) {
            showToast("Ошибка в построении формы");
            Easy.logE(e);
            onBackPressed();
          }
        }
      }
    });
  }

  private void createForm(JSONArray serialised) throws JSONException {
    // Must run first, because it creates the address selectors that the loop below fetches from
    // the factory by id.
    bindAddressFields();
    for (int i = 0; i < serialised.length(); i++) {
      JSONObject fieldText = serialised.getJSONObject(i).getJSONObject("field");
      String apiKey = fieldText.getString("id");
      // matches needs the whole id to equal one of these five, so an id such as "street2" falls
      // through to the generic branch.
      if (apiKey.matches("(reg|dept|dist|station|street)")) {
        FieldSelector address = (FieldSelector) factory.getCreated(apiKey);
        // The current address value is read from item "0". If any level of that path is missing,
        // the placeholder selection is used instead.
        try {
          address.setSelection(fieldText
              .getJSONObject("0").getJSONObject("value")
              .getString("value"));
        } catch (JSONException e) {
          address.setSelection("<Ничего не выбрано>");
        }
        // Address selectors are always shown and submitted, whatever their important flag.
        fields.add(address);
        container_LL.addView(address);
      } else {
        String valueType = fieldText.optString("valuetype");
        if ("select".equals(valueType)) {
          Map<String, String> itemsDictionary = new LinkedHashMap<String, String>();
          Iterator<String> items = fieldText.keys();
          String selected = "";
          List<Integer> itemKeys = new LinkedList<Integer>();
          String itemKey;
          // Only all-digit keys are option entries; keys such as "name" or "valuetype" are
          // skipped.
          while (items.hasNext()) {
            itemKey = String.valueOf(items.next());
            if (itemKey.matches("[0-9]+")) {
              itemKeys.add(Integer.valueOf(itemKey));
            }
          }
          // Sorting as integers keeps numeric order, so "10" comes after "2" instead of before it
          // as a string sort would place it.
          Collections.sort(itemKeys);
          String value;
          String emptyValue = null;
          JSONObject itemJson;
          // An option with empty text becomes the empty value instead of a list entry. Entries are
          // keyed by display text, so a repeated text keeps its first position but takes the later
          // id. If several options are marked selected, the last one wins; if none is, selected
          // stays "".
          for (Integer key : itemKeys) {
            itemJson = fieldText.getJSONObject(key.toString()).getJSONObject("value");
            value = itemJson.getString("value");
            if ("".equals(value)) {
              emptyValue = itemJson.getString("id");
            } else {
              itemsDictionary.put(value, itemJson.getString("id"));
            }
            if (itemJson.has("selected"))
              selected = value;
          }

          final FieldSelector field = new FieldSelector(this, apiKey, fieldText.getString("name"),
              itemsDictionary, selected);
          if (emptyValue != null) {
            field.setEmptyValue(emptyValue);
            field.setSelection(selected);
          }
          if (fieldText.optInt("noempty", 0) == 1)
            field.setNoEmpty();
          if (1 == fieldText.optInt("important", 0)) {
            fields.add(field);
            container_LL.addView(field);
          } else {
            fieldsNotImportant.add(field);
          }
        } else {
          // A missing length is passed as 0, because optInt returns 0 for absent keys.
          final FieldEditText field = new FieldEditText(this,
              apiKey, fieldText.optString("name"),
              fieldText.optString("help"),
              fieldText.optString("value"),
              fieldText.optInt("length"),
              fieldText.optInt("noempty", 0) == 1);
          if ("numeric".equals(valueType)) {
            field.setNumeric();
          }
          // Lengths above 50 make the field multi-line, so 200 gives multi-line while exactly 50
          // stays single-line.
          if (fieldText.optInt("length", 0) > 50) {
            field.setMultiLine();
          }
          if (1 == fieldText.optInt("important", 0)) {
            fields.add(field);
            container_LL.addView(field);
          } else {
            fieldsNotImportant.add(field);
          }
        }
      }
    }
    // Only the last visible field gets a handler, and only if it is a single-line text field;
    // pressing Enter there hides the soft keyboard.
    if (fields.size() > 0) {
      final Field field = fields.get(fields.size()-1);
      if (field instanceof FieldEditText) {
        final FieldEditText lastField = (FieldEditText) field;
        if (!lastField.isMultiLine()) {
          lastField.setEnterClick(new OnClickListener() {
            @Override
            public void onClick(View view) {
              InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(lastField.getWindowToken(), 0);
            }
          });
        }
      }
    }
    if (!fieldsNotImportant.isEmpty()) {
      // Removing the button first leaves send_B as the last child, so each hidden field is
      // inserted just before it in list order. Adding them to fields means they are validated,
      // submitted and saved from then on. Running this twice would add them again.
      expand = new OnClickListener() {
        @Override
        public void onClick(View view) {
          container_LL.removeView(showAll_B);
          fields.addAll(fieldsNotImportant);
          for (Field field : fieldsNotImportant) {
            container_LL.addView(field, container_LL.getChildCount() - 1);
          }
        }
      };
      showAll_B.setOnClickListener(expand);
      container_LL.addView(showAll_B);
    }

    send_B.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Saves go to the category path, using PUT for edits and POST for adds.
        final EMLSRequest request = new EMLSSignedRequest("v1.1/" + category, edit ? "PUT" : "POST");
        container_LL.requestFocus();
        // Validation stops at the first failing field, scrolls to it and sends nothing. Values are
        // collected in field order while every earlier field passes.
        for (Field field : fields) {
          if (!field.check()) {
            showToast(field.errorMessage());
            base_SV.smoothScrollTo(0, field.getTop());
            field.requestFocus();
            return;
          }
          request.addPostParams(field.getAllValues());
        }
        if (edit)
          request.addPostParams("id", id);
        // The button stays disabled until the reply arrives, so a second tap cannot send the form
        // twice.
        send_B.setEnabled(false);
        request.execute(new RequestExecutor.Callback() {
          @Override
          public void handle(boolean success) {
            send_B.setEnabled(true);
            if (!success) {
              showToast(edit ? R.string.failed_to_edit_object : R.string.failed_to_add_object);
            } else {
              try {
                // The reply object is keyed by the category name. A missing key throws, which ends
                // in an error report and the failure toast.
                JSONObject result = getSelfRequest().getJsonArray().getJSONObject(0).getJSONObject(category);
                // Success reloads this category list through ContentService. The service gets
                // ACTION_LOAD_OBJECTS for the list and, when editing, ACTION_LOAD_FULL_INFO for the
                // single object.
                if (result.has("success")) {
                  Intent service = new Intent(EditActivity.this, ContentService.class);
                  service.putExtra("url", EMLSRequest
                      .buildUrl("v1.1/" + category + "/")
                      .addParams("agent", Storage.user().id)
                      .toString());
                  service.putExtra("category", category);
                  service.putExtra("part", "signed");
                  service.putExtra("preloading", false);
                  service.putExtra("count_edited", true);
                  service.putExtra("action", ContentService.ACTION_LOAD_OBJECTS);
                  startService(service);
                  // An edit also reloads the full record for this id and then leaves the screen.
                  // An add keeps the screen open to offer the next step.
                  if (edit) {
                    Easy.metricaEvent("object-edit");
                    showToast(R.string.object_edited);
                    service = new Intent(EditActivity.this, ContentService.class);
                    service.putExtra("action", ContentService.ACTION_LOAD_FULL_INFO);
                    service.putExtra("id", new Id(id, category));
                    startService(service);
                    onBackPressed();
                    return;
                  } else {
                    Easy.metricaEvent("object-add");
                    // The success value is handed to the dialog as the new object's id for the
                    // photo screen.
                    showSuccessDialog(result.getString("success"));
                    // The draft is removed, and created is set so that leaving later does not
                    // store these values again.
                    clearState();
                    created = true;
                    return;
                  }
                } else if (result.has("error-message")) {
                  showMessage(result.getString("error-message"));
                  return;
                }
              } catch (JSONException e) {
                Utils.reportError(getSelfRequest().getUrl(), getSelfRequest().getParams(), getSelfRequest().getResponse());
              }
              // Reached when the result has neither a success nor an error-message key, or after a
              // JSON error.
              showToast(edit ? R.string.failed_to_edit_object : R.string.failed_to_add_object);
            }
          }

          // Reuses the yes/no layout. Exit closes the screen through onBackPressed, which skips
          // saving because created is already true. The other button opens EditPhotosActivity with
          // id_int and id_str, then finishes this screen.
          private void showSuccessDialog(final String objectId) {
            final Dialog dialog = new Dialog(EditActivity.this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_yes_no);
            ((TextView) dialog.findViewById(R.id.tv_yes_no_message)).setText(R.string.object_added);
            Button no_B = (Button) dialog.findViewById(R.id.b_yes_no_no);
            no_B.setText("Выйти");
            no_B.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View view) {
                dialog.dismiss();
                EditActivity.this.onBackPressed();
              }
            });
            Button yes_B = (Button) dialog.findViewById(R.id.b_yes_no_yes);
            yes_B.setText("Добавить сейчас");
            yes_B.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View view) {
                dialog.dismiss();
                try {
                  JSONObject json = new JSONObject();
                  json.put("id_int", objectId);
                  json.put("id_str", category);
                  Bundle bundle = new Bundle(1);
                  bundle.putString("object", json.toString());
                  goTo(EditPhotosActivity.class, bundle);
                  finish();
                } catch (JSONException e) {
                  showToast("Произошла ошибка");
                }
              }
            });
            dialog.show();
          }
        });
      }
    });
    // send_B is added last so it stays at the bottom. applyState runs after every field exists so
    // that a draft can fill them.
    container_LL.addView(send_B);
    applyState();
  }

  /**
   * Draining the factory creates every address selector before they are linked. Each selection
   * narrows the next level: region sets the dept cluster, dept sets the district and station
   * clusters, and district sets the street cluster.
   */
  private void bindAddressFields() {
    while (factory.hasNext()) {
      factory.next();
    }
    final FieldSelector region = (FieldSelector) factory.getCreated("reg");
    final FieldClusteredSelector adminCenter = (FieldClusteredSelector) factory.getCreated("dept");
    region.setOnSelectedListener(new FieldSelector.OnSelectedListener() {
      @Override
      public void itemSelected(FieldSelector caller, String value) {
        adminCenter.setCluster(value);
      }
    });
    final FieldClusteredSelector district = (FieldClusteredSelector) factory.getCreated("dist");
    district.setSorted();
    final FieldClusteredSelector station = (FieldClusteredSelector) factory.getCreated("station");
    station.setSorted();
    adminCenter.setOnSelectedListener(new FieldSelector.OnSelectedListener() {
      @Override
      public void itemSelected(FieldSelector caller, String value) {
        // Value "2" gives district and station one pair of labels; any other value gives the
        // second pair. Both selectors then switch to that cluster.
        if ("2".equals(value)) {
          district.setLabel("Район");
          station.setLabel("Метро");
        } else {
          district.setLabel("Населённый пункт");
          station.setLabel("Ж/д станция");
        }
        district.setCluster(value);
        station.setCluster(value);
      }
    });
    final FieldClusteredSelector street = (FieldClusteredSelector) factory.getCreated("street");
    street.setSorted();
    // Streets come from the local database in a background task. If the task returns null, the
    // street selector gets no clusters and nothing is cached.
    DatabaseInvoker.addTask(new DatabaseTask<Map<String, Map<String, String>>>(this) {
      @Override
      protected Map<String, Map<String, String>> run(DBAdapter db) {
        return db.getStreets();
      }

      @Override
      protected void processResult(Map<String, Map<String, String>> result) {
        if (result != null) {
          for (Map.Entry<String, Map<String, String>> cluster: result.entrySet()) {
            street.addCluster(cluster.getKey(), cluster.getValue());
          }
          Storage.putCache("codes_street", result);
          region.touch();
        }
      }
    }, "Загрузка улиц");
    district.setOnSelectedListener(new FieldSelector.OnSelectedListener() {
      @Override
      public void itemSelected(FieldSelector caller, String value) {
        street.setCluster(value);
      }
    });
  }

  @Override
  public void onBackPressed() {
    // The draft is only saved if no object was created on this screen. saveState itself does
    // nothing while editing, nor before the form is built.
    if (!created)
      saveState();
    super.onBackPressed();
  }

  private void saveState() {
    // Only add mode saves, and only once the form exists. Fields that were never expanded are not
    // in this list, so they are not saved.
    if (!edit && !fields.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      for (Field field: fields) {
        // Each line is the name, three spaces and the value. applyState splits on three or more
        // whitespace characters, so a name or value containing such a run, or a value with a
        // newline, does not restore.
        builder.append(field.getName()).append("   ").append(field.getValue()).append("\n");
      }
      String preferenceName = "add_form_" + category;
      Storage.getUserPreferences().edit().putString(preferenceName, builder.toString()).commit();
    }
  }

  private void applyState() {
    if (!edit) {
      String saved = Storage.getUserPreferences().getString("add_form_" + category, null);
      if (saved != null) {
        Easy.start();
        String[] lines = saved.split("\n");
        Map<String, String> values = new HashMap<String, String>(lines.length);
        for (String line: lines) {
          // For "Price   100" the split gives [Price, 100]. A line with an empty value, such as
          // "Price   ", yields one piece and is skipped. A later line with the same name overrides
          // an earlier one.
          String[] keyValue = line.split("(\\s\\s)\\s+");
          if (keyValue.length == 2)
            values.put(keyValue[0], keyValue[1]);
        }
        // Visible fields are filled first. Text fields take the raw text, and selectors select by
        // the stored value.
        for (Field field: fields) {
          if (values.containsKey(field.getName())) {
            if (field instanceof FieldEditText) {
              ((FieldEditText) field).setValue(values.get(field.getName()));
            } else if (field instanceof FieldSelector) {
              ((FieldSelector) field).setSelectionByValue(values.get(field.getName()));
            }
          }
        }
        // The first saved non-important field expands the form once, so the hidden fields join the
        // layout and the fields list only once before being filled.
        boolean expanded = false;
        for (Field field: fieldsNotImportant) {
          if (values.containsKey(field.getName())) {
            if (!expanded && expand != null) {
              expand.onClick(showAll_B);
              expanded = true;
            }
            if (field instanceof FieldEditText) {
              ((FieldEditText) field).setValue(values.get(field.getName()));
            } else if (field instanceof FieldSelector) {
              ((FieldSelector) field).setSelectionByValue(values.get(field.getName()));
            }
          }
        }
        Easy.finish("Apply form state: ");
      }
    }
  }

  /**
   * Runs only in add mode, matching saveState, and drops this category's draft.
   */
  private void clearState() {
    if (!edit) {
      Storage.getUserPreferences().edit().remove("add_form_" + category).commit();
    }
  }
}
