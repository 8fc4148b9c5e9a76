/*
 * Shows the companies held in the selection info from TempRepository. On a tap, it asks the
 * account service to select that company for the stored email, using the language saved in
 * PersistRepository. A true reply saves the company name as last used and opens KeyboardActivity.
 * A false or null reply leaves the list on screen. The adapter and the click handler both index
 * the same list from the info object, so a row position maps directly to the company sent to the
 * service.
 */
package com.zalreria.antterminalUI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreria.antterminal.R;
import com.zalreria.antterminal.communication.AccountCommunication;
import com.zalreria.antterminal.communication.IAccountCommunication;
import com.zalreria.antterminal.communication.results.Company;
import com.zalreria.antterminalManagement.MessageManager;
import com.zalreria.antterminalManagement.PersistRepository;
import com.zalreria.antterminalManagement.TempRepository;
import com.zalreria.antterminalUI.AsyncTasks.ErrorMessageProcess;
import com.zalreria.antterminalUI.AsyncTasks.UserAsyncTask;
import com.zalreria.antterminalUI.Entities.SelectCompanyInfo;

import java.util.List;

public class SelectCompanyActivity extends Activity {

    /**
     * Read once in onCreate. Both the adapter and the click handler use its company list.
     */
    private SelectCompanyInfo info;
    private IAccountCommunication accountCommunication = new AccountCommunication();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_company);

        info = TempRepository.getSelectCompanyInfo();
        ListView listCompanies = (ListView) findViewById(R.id.list_companies);
        listCompanies.setAdapter(new CompaniesListAdapter(this, info.getCompanies()));
        listCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the company up by position in the info list, not through the adapter. For
                // position 2, the third company's id and name are sent.
                Company company = info.getCompanies().get(position);
                // Each tap starts a new task. The saved language is passed as the culture.
                new SelectCompanyAsyncTask(SelectCompanyActivity.this, info.getEmail(), company.getId(), company.getName(), PersistRepository.GetLanguage(SelectCompanyActivity.this)).execute();
            }
        });
    }

    private class SelectCompanyAsyncTask extends UserAsyncTask<Void, Void, Boolean> {

        private TextView validText;
        private long companyId;
        private Activity activity;
        private String email;
        private String culture;
        private String companyName;

        public SelectCompanyAsyncTask(Activity activity, String email, long companyId, String companyName, String culture) {
            // Any error is shown as a message on this activity.
            super(activity, new ErrorMessageProcess() {
                @Override
                public void processError(String exception) {
                    MessageManager.showErrorMessage(SelectCompanyActivity.this, exception);
                }
            });
            this.companyId = companyId;
            this.activity = activity;
            this.email = email;
            this.companyName = companyName;
            this.culture = culture;
        }

        @Override
        protected Boolean doWorkInBackground(Void... params) throws Exception {
            // The third argument is fixed to false and passed to SelectCompany as it is.
            return accountCommunication.SelectCompany(email, companyId, false, culture);
        }

        @Override
        protected void onAfterPostWork(Boolean booleanResult) {
            // Checks for null before unboxing, because unboxing a null Boolean throws. A false
            // reply does nothing.
            if (booleanResult != null && booleanResult) {
                Intent intent = new Intent(activity, KeyboardActivity.class);

                // The name is stored before the next screen starts, so it is already saved when
                // KeyboardActivity opens.
                PersistRepository.SetLastUsedCompany(SelectCompanyActivity.this, companyName);

                // This screen is not finished, so Back returns to the company list.
                startActivity(intent);
            }
        }
    }

    /**
     * Read-only adapter that keeps a reference to the list it is given.
     */
    private class CompaniesListAdapter extends BaseAdapter {

        private List<Company> companies;
        private LayoutInflater inflater;

        public CompaniesListAdapter(Activity activity, List<Company> companies) {
            this.companies = companies;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return companies.size();
        }

        @Override
        public Object getItem(int position) {
            return companies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the company id, so onItemClick's id argument equals company.getId().
            return companies.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Company company = companies.get(position);
            View viewToReturn = convertView;
            // Reuses a recycled row when the ListView offers one. A new layout is inflated only
            // when convertView is null.
            if (viewToReturn == null) {
                viewToReturn = inflater.inflate(R.layout.activity_select_company_list_item, null);
            }
            ((TextView)viewToReturn.findViewById(R.id.list_item_company)).setText(company.getName());

            // The tag holds the row's company. The click handler here uses the position instead.
            viewToReturn.setTag(company);
            return viewToReturn;
        }
    }
}
