package com.fensatec.libtoutiao;

/** One delayed pay report of the backend's list; Ttl is in milliseconds, Amount in fen. */
public class ReportPayInfo {
    final int ReportId;
    final String ContentType;
    final String Title;
    final String Pid;
    final String Paymethod;
    final int Amount;
    final int Ttl;

    public ReportPayInfo(int reportId, String contentType, String title, String pid, String paymethod, int amount, int ttl) {
        ReportId = reportId;
        ContentType = contentType;
        Title = title;
        Pid = pid;
        Paymethod = paymethod;
        Amount = amount;
        Ttl = ttl;
    }

    @Override
    public String toString() {
        return "ReportPayInfo{reportId=" + ReportId + ", pid=" + Pid + ", amount=" + Amount + ", ttl=" + Ttl + "}";
    }
}
