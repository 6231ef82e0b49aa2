/*
 * Pairs a person with a list of appointments; the constructor takes a raw List, so element types
 * are not checked when a pair is built.
 */
package net.selvovex.appointmentsplanner.persons;

import androidx.core.util.Pair;

import java.util.List;

import net.selvovex.appointmentsplanner.appointments.model.Appointment;
import net.selvovex.appointmentsplanner.datastore.PersonsDBHelper;

public class PersonsPair extends Pair<PersonsDBHelper.Person, List<Appointment>> {

    public PersonsPair(PersonsDBHelper.Person person, List list) {
        super(person, list);
    }


}
