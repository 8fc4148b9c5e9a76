/*
 * Serializable holder that keeps a list of Company results together with an email so both can be
 * passed as one value. The list reference is stored as given, without copying.
 */
package com.zalreria.antterminalUI.Entities;

import com.zalreria.antterminal.communication.results.Company;

import java.io.Serializable;
import java.util.List;

public class SelectCompanyInfo implements Serializable {

    private static final long serialVersionUID = 379030582491501436L;
    private List<Company> companies;
    private String email;

    public SelectCompanyInfo(List<Company> companies, String email) {
        this.companies = companies;
        this.email = email;
    }

    public List<Company> getCompanies() {
        return this.companies;
    }

    public String getEmail() { return this.email; }
}
