/*
 * Describes one company membership of a user in three parts: the employee id, a nested company
 * with its id and name, and a nested department with its id and name. IsBindRespModel carries one
 * membership and UserCompanyInfoResponseModel carries a list of them.
 */
package com.jalbenia.im.server.user.model;

/**
 * One company membership of a user: the employee id, the company and the department.
 */
public class CompanyInfo {

    private String eid;
    private Company company;
    private Dept dept;

    public String getEid() {
        return eid;
    }

    public Company getCompany() {
        return company;
    }

    public Dept getDept() {
        return dept;
    }

    public static class Company {
        private String cid;
        private String company_name;

        public String getCid() {
            return cid;
        }

        public String getCompany_name() {
            return company_name;
        }
    }

    public static class Dept {
        private String did;
        private String name;

        public String getDid() {
            return did;
        }

        public String getName() {
            return name;
        }
    }
}
