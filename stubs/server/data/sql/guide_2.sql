-- Stand-in for the app's content server: content of guide 2 (Paris), English.
-- Ids: the guide's own location is 2; chapters use the app's chapter view ids (1000000xxx);
-- places are 2001-2006, the walking tour 2101. ${BASE_URL} is replaced by the server's own URL.

INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, score, votes, hasImage, latitude, longitude, mediaSourceType, mediaSourceAuthor, isPreviewRestrictable, path) VALUES
 (2, 2, 0, 10, 4, 1000, 0, 1, 48.8566, 2.3522, 'image', 'Garsavex', 0, '/2/'),
 (1000000101, 2, 2, 0, 0, 500, 0, 0, 0, 0, NULL, NULL, 0, '/2/1000000101/'),
 (1000000004, 2, 2, 0, 0, 400, 0, 0, 0, 0, NULL, NULL, 0, '/2/1000000004/'),
 (1000000122, 2, 2, 0, 0, 300, 0, 0, 0, 0, NULL, NULL, 0, '/2/1000000122/'),
 (1000000008, 2, 2, 0, 0, 200, 0, 0, 0, 0, NULL, NULL, 0, '/2/1000000008/'),
 (1000000007, 2, 2, 0, 0, 100, 0, 0, 0, 0, NULL, NULL, 0, '/2/1000000007/'),
 (2001, 2, 2, 1, 10, 99, 530, 1, 48.85837, 2.29448, 'image', 'Garsavex', 0, '/2/2001/'),
 (2002, 2, 2, 1, 11, 97, 480, 1, 48.86061, 2.33764, 'image', 'Garsavex', 0, '/2/2002/'),
 (2003, 2, 2, 1, 10, 93, 300, 1, 48.85297, 2.34989, 'image', 'Garsavex', 1, '/2/2003/'),
 (2004, 2, 2, 1, 11, 90, 260, 1, 48.85998, 2.32656, 'image', 'Garsavex', 1, '/2/2004/'),
 (2005, 2, 2, 3, 28, 78, 140, 1, 48.85410, 2.33260, 'image', 'Garsavex', 0, '/2/2005/'),
 (2006, 2, 2, 2, 21, 74, 88, 1, 48.86510, 2.32810, 'image', 'Garsavex', 0, '/2/2006/'),
 (2101, 2, 2, 1, 16, 84, 110, 1, 48.85700, 2.34000, 'image', 'Garsavex', 1, '/2/2101/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, authorid, teaser, description) VALUES
 (2, 2, 'en', 'Paris', 'City', 1, 'Boulevards, bridges and the world''s most visited museum.', '<p>Paris, the capital of France, spreads along both banks of the Seine. Its twenty arrondissements spiral out from the islands in the river, each with its own character.</p>'),
 (1000000101, 2, 'en', 'Introduction', NULL, 1, NULL, '<h2>Welcome to Paris</h2><p>Walk along the Seine, climb to Montmartre at sunset and leave time for long lunches. The metro reaches every corner of the city within minutes.</p><p>Best time to visit: April to June and September.</p>'),
 (1000000004, 2, 'en', 'Attractions', NULL, 1, NULL, NULL),
 (1000000122, 2, 'en', 'Tours and activities', NULL, 1, NULL, NULL),
 (1000000008, 2, 'en', 'Gastronomy', NULL, 1, NULL, NULL),
 (1000000007, 2, 'en', 'Accommodations', NULL, 1, NULL, NULL),
 (2001, 2, 'en', 'Eiffel Tower', 'Sight', 1, 'The iron landmark on the Champ de Mars.', 'Built for the World''s Fair of 1889, the tower is 330 metres tall. Take the lift to the top or the stairs to the second floor.'),
 (2002, 2, 'en', 'Louvre Museum', 'Museum / Gallery', 1, 'A royal palace holding art from antiquity to 1848.', 'The museum is vast: pick one wing per visit. Enter through the Carrousel entrance to avoid the queue at the pyramid.'),
 (2003, 2, 'en', 'Notre-Dame Cathedral', 'Sight', 1, 'The Gothic cathedral on the Île de la Cité.', 'Restored after the fire of 2019, the cathedral is again open to visitors. Its square marks point zero of the French roads.'),
 (2004, 2, 'en', 'Musée d''Orsay', 'Museum / Gallery', 1, 'Impressionist paintings in a former railway station.', 'The great hall of the old Gare d''Orsay holds sculpture; the fifth floor the Impressionists, with a view through the station clock.'),
 (2005, 2, 'en', 'Café de Flore', 'Cafe', 1, 'A literary café in Saint-Germain-des-Prés.', 'Sit on the terrace, order a café crème and watch the boulevard.'),
 (2006, 2, 'en', 'Hôtel Le Meurice', 'Hotel', 1, 'A palace hotel facing the Tuileries.', 'Classic French luxury between the Louvre and Place de la Concorde.'),
 (2101, 2, 'en', 'Seine Riverside Walk', 'Guided tour', 1, 'From Notre-Dame to the Eiffel Tower along the river.', 'The walk follows the quays of the Seine past the Louvre, the Orsay museum and the Grand Palais.');

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 2, 1000000101, 2, 'en', 4, 0, 1, 0, 'introduction'),
 (0, 0, 2, 1000000004, 2, 'en', 1, 4, 2, 4, 'attractions'),
 (0, 0, 2, 1000000122, 2, 'en', 1, 1, 3, 122, 'tours_and_activities'),
 (0, 0, 2, 1000000008, 2, 'en', 1, 1, 4, 8, 'gastronomy'),
 (0, 0, 2, 1000000007, 2, 'en', 1, 1, 5, 7, 'accommodations'),
 (0, 2, 1000000004, 2001, 2, 'en', 2, 0, 1, 0, NULL),
 (0, 2, 1000000004, 2002, 2, 'en', 2, 0, 2, 0, NULL),
 (0, 2, 1000000004, 2003, 2, 'en', 2, 0, 3, 0, NULL),
 (0, 2, 1000000004, 2004, 2, 'en', 2, 0, 4, 0, NULL),
 (0, 2, 1000000122, 2101, 2, 'en', 2, 0, 1, 0, NULL),
 (0, 2, 1000000008, 2005, 2, 'en', 2, 0, 1, 0, NULL),
 (0, 2, 1000000007, 2006, 2, 'en', 2, 0, 1, 0, NULL);

INSERT INTO LocationFacts (guideId, language, locationId, typeId, value, seqOrder, type, authorId) VALUES
 (2, 'en', 2001, 1, 'Champ de Mars, 75007 Paris', 1, 'Address', 1),
 (2, 'en', 2001, 7, 'Daily 9:30-23:45', 2, 'Opening hours', 1),
 (2, 'en', 2001, 8, 'Top by lift EUR 35', 3, 'Prices', 1),
 (2, 'en', 2002, 1, 'Rue de Rivoli, 75001 Paris', 1, 'Address', 1),
 (2, 'en', 2002, 7, 'Wed-Mon 9:00-18:00, Fri until 21:45', 2, 'Opening hours', 1),
 (2, 'en', 2002, 8, 'EUR 22', 3, 'Prices', 1),
 (2, 'en', 2003, 1, '6 Parvis Notre-Dame, 75004 Paris', 1, 'Address', 1),
 (2, 'en', 2003, 7, 'Daily 7:45-19:00', 2, 'Opening hours', 1),
 (2, 'en', 2003, 8, 'Free', 3, 'Prices', 1),
 (2, 'en', 2004, 1, 'Esplanade Valéry Giscard d''Estaing, 75007 Paris', 1, 'Address', 1),
 (2, 'en', 2004, 7, 'Tue-Sun 9:30-18:00, Thu until 21:45', 2, 'Opening hours', 1),
 (2, 'en', 2004, 8, 'EUR 16', 3, 'Prices', 1),
 (2, 'en', 2005, 1, '172 Boulevard Saint-Germain, 75006 Paris', 1, 'Address', 1),
 (2, 'en', 2005, 7, 'Daily 7:30-1:30', 2, 'Opening hours', 1),
 (2, 'en', 2005, 10, '3', 3, 'Price level', 1),
 (2, 'en', 2006, 1, '228 Rue de Rivoli, 75001 Paris', 1, 'Address', 1),
 (2, 'en', 2006, 9, '5', 2, 'Classification', 1),
 (2, 'en', 2006, 11, '95000', 3, '', 1),
 (2, 'en', 2101, 1, 'Start: Parvis Notre-Dame, 75004 Paris', 1, 'Address', 1),
 (2, 'en', 2101, 23, '150', 2, '', 1),
 (2, 'en', 1000000122, 18, '{"color": "#1E88E5", "points": [{"lat": 48.8530, "lng": 2.3499}, {"lat": 48.8575, "lng": 2.3410}, {"lat": 48.8600, "lng": 2.3266}, {"lat": 48.8638, "lng": 2.3135}, {"lat": 48.8584, "lng": 2.2945}]}', 3, '', 1),
 (2, 'en', 1000000122, 19, '[{"lat": 48.8530, "lng": 2.3499, "title": "Notre-Dame", "icon": "way_point_start"}, {"lat": 48.8600, "lng": 2.3266, "title": "Musée d''Orsay", "icon": "way_point_default"}, {"lat": 48.8584, "lng": 2.2945, "title": "Eiffel Tower", "icon": "way_point_end"}]', 4, '', 1);

INSERT INTO LocationChapters (locationId, guideId, language, typeId, chapter, authorId, url) VALUES
 (2001, 2, 'en', 1, '<p>Gustave Eiffel''s company built the tower in just over two years. Book a time slot online; the view is clearest an hour before sunset.</p>', 1, '${BASE_URL}/chapter/2001'),
 (2002, 2, 'en', 1, '<p>Beyond the Mona Lisa: the Winged Victory of Samothrace, the Venus de Milo and the apartments of Napoleon III.</p>', 1, '${BASE_URL}/chapter/2002'),
 (2003, 2, 'en', 1, '<p>Look for the rose windows of the transept and walk round to the garden behind the apse for the best view of the flying buttresses.</p>', 1, '${BASE_URL}/chapter/2003'),
 (2004, 2, 'en', 1, '<p>Monet, Renoir, Degas and Van Gogh hang together on the top floor; the restaurant keeps the gilded décor of the station hotel.</p>', 1, '${BASE_URL}/chapter/2004'),
 (2101, 2, 'en', 1, '<h2>Seine Riverside Walk</h2><p>Start at Notre-Dame, cross to the Left Bank and follow the quays west past the Louvre and the Orsay museum to the Eiffel Tower. Allow two and a half hours.</p>', 1, '${BASE_URL}/chapter/2101');

INSERT INTO LocationMedia (locationId, guideId, mediaTypeId, seqOrder, mediaUrl, mediaAuthor) VALUES
 (2001, 2, 1, 1, '${BASE_URL}/image/200101', 'Garsavex'),
 (2001, 2, 1, 2, '${BASE_URL}/image/200102', 'Garsavex'),
 (2002, 2, 1, 1, '${BASE_URL}/image/200201', 'Garsavex'),
 (2002, 2, 1, 2, '${BASE_URL}/image/200202', 'Garsavex'),
 (2003, 2, 1, 1, '${BASE_URL}/image/200301', 'Garsavex'),
 (2004, 2, 1, 1, '${BASE_URL}/image/200401', 'Garsavex'),
 (2005, 2, 1, 1, '${BASE_URL}/image/200501', 'Garsavex'),
 (2006, 2, 1, 1, '${BASE_URL}/image/200601', 'Garsavex'),
 (2101, 2, 1, 1, '${BASE_URL}/image/210101', 'Garsavex');

INSERT INTO LocationPath (locationId, guideId, path) VALUES
 (2, 2, '/2/'), (2001, 2, '/2/1000000004/'), (2002, 2, '/2/1000000004/'), (2003, 2, '/2/1000000004/'), (2004, 2, '/2/1000000004/'),
 (2005, 2, '/2/1000000008/'), (2006, 2, '/2/1000000007/'), (2101, 2, '/2/1000000122/');

INSERT INTO FlatLocationHierarchy (locationId, guideId, language) VALUES
 (2001, 2, 'en'), (2002, 2, 'en'), (2003, 2, 'en'), (2004, 2, 'en'), (2005, 2, 'en'), (2006, 2, 'en'), (2101, 2, 'en');

INSERT INTO LocationReviews (reviewId, locationId, guideId, authorId, authorName, creationTime, reviewText) VALUES
 (3, 2001, 2, 13, 'Claire', '2024-04-20 19:45:00', 'We went up at dusk and watched the lights come on over the city.'),
 (4, 2004, 2, 14, 'Tom', '2024-07-08 11:10:00', 'Less crowded than the Louvre and the building itself is stunning.');

INSERT INTO GuideMetaData (guideId, language, key, value) VALUES
 (2, 'en', 'guide_name', 'Paris'),
 (2, 'en', 'country_code', 'FR');

INSERT INTO MapBoundaries (guideId, upperLeftLatitude, upperLeftLongitude, bottomRightLatitude, bottomRightLongitude, maxZoomLevel) VALUES
 (2, 48.9020, 2.2240, 48.8150, 2.4700, 17);

-- The flights chapter (a STUB list item): the app fills it from get_flight_booking_info and opens the flight search.
INSERT INTO Location (locationId, guideId, parentId, categoryId, categorySubId, score, votes, hasImage, latitude, longitude, mediaSourceType, mediaSourceAuthor, isPreviewRestrictable, path) VALUES
 (1000000610, 2, 2, 0, 0, 50, 0, 0, 0, 0, NULL, NULL, 0, '/2/1000000610/');

INSERT INTO LocationLanguage (locationId, guideId, language, name, categorySubName, authorid, teaser, description) VALUES
 (1000000610, 2, 'en', 'Flights', NULL, 1, NULL, NULL);

INSERT INTO CategoryLocationMapping (ancestorViewId, parentViewId, currentViewId, childViewId, guideId, language, listTypeId, count, seqOrder, iconId, commonName) VALUES
 (0, 0, 2, 1000000610, 2, 'en', 9, 0, 6, 610, 'flights');
