package com.zenrivio;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Holds a list of infection records together with one request.
 */
final class ReportBatch {
    public List<InfectionRecord> items;
    public HttpUriRequest details;
}
