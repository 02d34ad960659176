/*
 * Callbacks for taps on a business card row and for editing its notes.
 */
package com.valletec.match.matchtemplate.common;

public interface BusinessCardClickListener {
    void onItemClick(BusinessCardViewHolder viewHolder);
    void onNotesEditClick(BusinessCardViewHolder viewHolder);
    void onNotesDoneClick(BusinessCardViewHolder viewHolder, String notes);
}
