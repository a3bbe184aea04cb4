package utils.exchange.soap;

import java.util.List;

import javax.jws.WebService;

/**
 * The exchange web service: which school a card number is registered to.
 */
@WebService
public interface Xcaexchange {

	/** [school id, school name], or empty when the card is not registered. */
	List<String> doQuerySchoolid(String cardnumber);
}
