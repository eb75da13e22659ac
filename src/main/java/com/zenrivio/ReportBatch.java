package com.zenrivio;

import java.util.List;

/**
 * Holds a list of infection records together with one Request.
 */
final class ReportBatch {
    public List<InfectionRecord> items;
    public Request details;
}
