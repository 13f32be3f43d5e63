-- Source of assets/oxford-dictionary/lexicon.sqlite3 (build.sh beside this file builds it): a small
-- offline lexicon written for this app, with the words of the sample article "A Morning Walk" and a
-- few more. Entry bodies, markup, forms and original pages are assembled from the compact tables.
CREATE TABLE index_word(word TEXT PRIMARY KEY,headword TEXT,status TEXT,kind TEXT);
CREATE TABLE entry(headword TEXT PRIMARY KEY,body TEXT NOT NULL);
CREATE TABLE form(form TEXT NOT NULL,headword TEXT NOT NULL,lexeme TEXT,reading TEXT,type TEXT);
CREATE INDEX form_form ON form(form);
CREATE TABLE phrase(word TEXT PRIMARY KEY,body TEXT NOT NULL);
CREATE TABLE example_markup(headword TEXT PRIMARY KEY,body TEXT NOT NULL);
CREATE TABLE example_form(form TEXT NOT NULL,headword TEXT NOT NULL);
CREATE TABLE audio(name TEXT PRIMARY KEY,sha256 TEXT,object_key TEXT,cloud_offset INTEGER,bytes INTEGER);
CREATE TABLE original_audio(name TEXT PRIMARY KEY,sha256 TEXT,object_key TEXT,cloud_offset INTEGER,bytes INTEGER);
CREATE TABLE original_page(key TEXT PRIMARY KEY,source TEXT NOT NULL,html TEXT);
CREATE TABLE original_resource(name TEXT PRIMARY KEY,sha256 TEXT,bytes INTEGER,pack_sha256 TEXT,pack_offset INTEGER,pack_bytes INTEGER,mime TEXT);
CREATE TABLE book(id TEXT PRIMARY KEY,title TEXT,word_count INTEGER,version TEXT);
CREATE TABLE book_word(book TEXT,word TEXT,unit INTEGER,position INTEGER);
-- Clips (espeak-ng) and plain one-colour pictures build.sh makes, packs and lists in audio / original_resource.
CREATE TABLE clip(name TEXT PRIMARY KEY,voice TEXT,original INTEGER,text TEXT);
CREATE TABLE pic(name TEXT PRIMARY KEY,color TEXT);

-- lexemes: headword, id, part of speech, abbreviation, Chinese summary (also the sense)
CREATE TEMP TABLE lx(h,id,pos,ab,zh);
INSERT INTO lx VALUES('a','a1','determiner','det.','一（个）；每一'),('A','A1','noun','n.','英语字母表的第一个字母'),
('an','an1','determiner','det.','一（个）（用于元音前）'),('about','about1','preposition','prep.','关于'),
('air','air1','noun','n.','空气'),('and','and1','conjunction','conj.','和；与'),('be','be1','verb','v.','是；在'),
('bench','bench1','noun','n.','长椅'),('bird','bird1','noun','n.','鸟'),('book','book1','noun','n.','书'),
('book','book2','verb','v.','预订'),('bright','bright1','adjective','adj.','明亮的；欢快的'),
('can','can1','auxiliary','modal v.','能；可以'),('day','day1','noun','n.','一天；白天'),
('every','every1','determiner','det.','每个；每一'),('for','for1','preposition','prep.','为了；给；对于'),
('friend','friend1','noun','n.','朋友'),('have','have1','verb','v.','有；拥有'),
('her','her1','pronoun, determiner','pron., det.','她；她的'),('home','home1','noun','n.','家'),
('in','in1','preposition','prep.','在…里；在…中'),('leaf','leaf1','noun','n.','叶子'),('leave','leave1','verb','v.','离开'),
('like','like1','verb','v.','喜欢'),('like','like2','preposition','prep.','像；如同'),('make','make1','verb','v.','制作；使'),
('make up','make_up1','phrasal verb','phr. v.','编造；化妆；和好'),('morning','morning1','noun','n.','早晨；上午'),
('music','music1','noun','n.','音乐'),('near','near1','preposition','prep.','在…附近'),
('old','old1','adjective','adj.','老的；旧的；认识很久的'),('on','on1','preposition','prep.','在…上'),
('park','park1','noun','n.','公园'),('plan','plan1','noun','n.','计划；打算'),('plan','plan2','verb','v.','计划；打算'),
('quiet','quiet1','adjective','adj.','安静的；平静的'),('see','see1','verb','v.','看见；遇见'),('she','she1','pronoun','pron.','她'),
('short','short1','adjective','adj.','短的；短暂的'),('small','small1','adjective','adj.','小的'),
('smile','smile1','verb','v.','微笑'),('smile','smile2','noun','n.','微笑；笑容'),('summer','summer1','noun','n.','夏天'),
('talk','talk1','verb','v.','谈话；交谈'),('the','the1','determiner','det.','这；那（定冠词）'),
('their','their1','determiner','det.','他们的；她们的；它们的'),('they','they1','pronoun','pron.','他们；她们；它们'),
('to','to1','preposition','prep.','向；到；往'),('today','today1','adverb','adv.','今天'),('tree','tree1','noun','n.','树'),
('walk','walk1','verb','v.','走；步行'),('walk','walk2','noun','n.','散步；步行路程'),('whole','whole1','adjective','adj.','整个的；全部的');

-- pronunciations: lexeme, BrE, AmE (NULL: as BrE), form (NULL: the headword), usage, audio stem
-- (clips <stem>_gb and <stem>_us)
CREATE TEMP TABLE pr(lx,uk,us,f,u,au);
INSERT INTO pr(lx,uk,us,u) VALUES('a1','/ə/',NULL,'weak form'),('a1','/eɪ/',NULL,'strong form'),('an1','/ən/',NULL,'weak form'),
('an1','/æn/',NULL,'strong form'),('and1','/ənd/',NULL,'weak form'),('and1','/ænd/',NULL,'strong form'),
('be1','/bi/',NULL,'weak form'),('be1','/biː/',NULL,'strong form'),('can1','/kən/',NULL,'weak form'),
('can1','/kæn/',NULL,'strong form'),('for1','/fə(r)/','/fər/','weak form'),('for1','/fɔː(r)/','/fɔːr/','strong form'),
('have1','/həv/',NULL,'weak form'),('have1','/hæv/',NULL,'strong form'),('the1','/ðə/',NULL,'weak form'),
('the1','/ðiː/',NULL,'strong form'),('to1','/tə/',NULL,'weak form'),('to1','/tuː/',NULL,'strong form');
INSERT INTO pr(lx,uk,us,f) VALUES('A1','/eɪ/',NULL,NULL),('about1','/əˈbaʊt/',NULL,NULL),('air1','/eə(r)/','/er/',NULL),
('bench1','/bentʃ/',NULL,NULL),('bird1','/bɜːd/','/bɜːrd/',NULL),('book1','/bʊk/',NULL,NULL),('book2','/bʊk/',NULL,NULL),
('bright1','/braɪt/',NULL,NULL),('bright1','/ˈbraɪtə(r)/','/ˈbraɪtər/','brighter'),('day1','/deɪ/',NULL,NULL),
('every1','/ˈevri/',NULL,NULL),('friend1','/frend/',NULL,NULL),('her1','/hɜː(r)/','/hɜːr/',NULL),
('home1','/həʊm/','/hoʊm/',NULL),('in1','/ɪn/',NULL,NULL),('leaf1','/liːf/',NULL,NULL),('leaf1','/liːvz/',NULL,'leaves'),
('leave1','/liːv/',NULL,NULL),('leave1','/liːvz/',NULL,'leaves'),('like1','/laɪk/',NULL,NULL),('like2','/laɪk/',NULL,NULL),
('make1','/meɪk/',NULL,NULL),('make1','/meɪd/',NULL,'made'),('make_up1','/ˌmeɪk ˈʌp/',NULL,NULL),
('music1','/ˈmjuːzɪk/',NULL,NULL),('near1','/nɪə(r)/','/nɪr/',NULL),('old1','/əʊld/','/oʊld/',NULL),
('on1','/ɒn/','/ɑːn/',NULL),('plan1','/plæn/',NULL,NULL),('plan2','/plæn/',NULL,NULL),('quiet1','/ˈkwaɪət/',NULL,NULL),
('see1','/siː/',NULL,NULL),('see1','/sɔː/',NULL,'saw'),('she1','/ʃiː/',NULL,NULL),('short1','/ʃɔːt/','/ʃɔːrt/',NULL),
('small1','/smɔːl/',NULL,NULL),('smile1','/smaɪl/',NULL,NULL),('smile2','/smaɪl/',NULL,NULL),
('summer1','/ˈsʌmə(r)/','/ˈsʌmər/',NULL),('talk1','/tɔːk/',NULL,NULL),('their1','/ðeə(r)/','/ðer/',NULL),
('they1','/ðeɪ/',NULL,NULL),('today1','/təˈdeɪ/',NULL,NULL),('tree1','/triː/',NULL,NULL),('whole1','/həʊl/','/hoʊl/',NULL),
('walk1','/wɔːks/',NULL,'walks'),('walk2','/wɔːks/',NULL,'walks'),('like1','/laɪks/',NULL,'likes'),('bird1','/bɜːdz/','/bɜːrdz/','birds'),
('tree1','/triːz/',NULL,'trees'),('see1','/siːz/',NULL,'sees'),('book1','/bʊks/',NULL,'books'),('book2','/bʊks/',NULL,'books'),
('plan1','/plænz/',NULL,'plans'),('plan2','/plænz/',NULL,'plans'),('smile1','/smaɪlz/',NULL,'smiles'),('smile2','/smaɪlz/',NULL,'smiles');
INSERT INTO pr(lx,uk,us,au) VALUES('morning1','/ˈmɔːnɪŋ/','/ˈmɔːrnɪŋ/','morning'),('park1','/pɑːk/','/pɑːrk/','park'),
('walk1','/wɔːk/',NULL,'walk'),('walk2','/wɔːk/',NULL,'walk');

-- forms: lexeme, form, type
CREATE TEMP TABLE fm(lx,f,t);
INSERT INTO fm VALUES('be1','am','present_first_person'),('be1','is','third_person_singular'),('be1','are','present'),
('be1','was','past'),('be1','been','past_participle'),('bench1','benches','plural'),('bird1','birds','plural'),
('book1','books','plural'),('book2','books','third_person_singular'),('book2','booked','past'),
('bright1','brighter','comparative'),('bright1','brightest','superlative'),('day1','days','plural'),
('friend1','friends','plural'),('have1','has','third_person_singular'),('have1','had','past'),('leaf1','leaves','plural'),
('leave1','leaves','third_person_singular'),('leave1','left','past'),('like1','likes','third_person_singular'),
('like1','liked','past'),('like1','liking','present_participle'),('make1','makes','third_person_singular'),
('make1','made','past'),('make1','making','present_participle'),('morning1','mornings','plural'),
('old1','older','comparative'),('old1','oldest','superlative'),('park1','parks','plural'),('plan1','plans','plural'),
('plan2','plans','third_person_singular'),('plan2','planned','past'),('see1','sees','third_person_singular'),
('see1','saw','past'),('see1','seen','past_participle'),('see1','seeing','present_participle'),
('short1','shorter','comparative'),('small1','smaller','comparative'),('smile1','smiles','third_person_singular'),
('smile1','smiled','past'),('smile2','smiles','plural'),('talk1','talks','third_person_singular'),('talk1','talked','past'),
('tree1','trees','plural'),('walk1','walks','third_person_singular'),('walk1','walked','past'),
('walk1','walking','present_participle'),('walk2','walks','plural');

-- examples: lexeme, English, Chinese, highlighted English, highlighted Chinese, BrE clip
CREATE TEMP TABLE ex(lx,en,zh,he,hz,au);
INSERT INTO ex VALUES('walk1','She walks to the park every morning.','她每天早晨走路去公园。','walks','走路',NULL),
('walk1','I''m walking home.','我正走路回家。','walking','走路','walk_ex1'),
('walk2','It''s a short walk to the park.','去公园只需走一小段路。','walk','走一小段路',NULL),
('park1','They talk in the park.','他们在公园里聊天。','park','公园',NULL),
('morning1','I like the quiet morning air.','我喜欢早晨安静的空气。','morning','早晨',NULL),
('like1','She likes music.','她喜欢音乐。','likes','喜欢',NULL),('like2','Her home is like a park.','她的家就像一个公园。','like','像',NULL),
('see1','I saw an old friend today.','我今天遇见了一位老朋友。','saw','遇见',NULL),
('bright1','A walk can make a day brighter.','散步能让一天更明朗。','brighter','更明朗',NULL),
('make1','Music makes me smile.','音乐让我微笑。','makes','让',NULL),('make_up1','She made up a story.','她编了一个故事。','made up','编',NULL),
('friend1','They are old friends.','他们是老朋友。','friends','朋友',NULL),
('book1','I''m reading a book about birds.','我在读一本关于鸟的书。','book','书',NULL),
('tree1','The birds sing in the trees.','鸟儿在树上歌唱。','trees','树',NULL),('be1','It''s a bright day.','今天阳光明媚。','''s','',NULL),
('have1','She has a new book.','她有一本新书。','has','有',NULL),('leaf1','The tree has small leaves.','这棵树的叶子很小。','leaves','叶子',NULL),
('leave1','She leaves home every morning.','她每天早晨离开家。','leaves','离开',NULL),
('summer1','They talk about their plans for the summer.','他们谈论夏天的计划。','summer','夏天',NULL);

CREATE TEMP VIEW body AS SELECT e.h h,json_object('headword',e.h,
 'lexemes',json((SELECT json_group_array(json_object('id',l.id,'partOfSpeech',l.pos,'abbreviation',l.ab,'summaryZh',l.zh,
  'pronunciations',json((SELECT json_group_array(json_object('id',l.id||'.'||p.rowid,'form',coalesce(p.f,l.h),'uk',p.uk,
   'us',coalesce(p.us,p.uk),'usage',coalesce(p.u,''),'ukAudio',coalesce(p.au||'_gb',''),'usAudio',coalesce(p.au||'_us','')))
   FROM pr p WHERE p.lx=l.id)),
  'senses',json_array(json_object('definitionZh',l.zh)),
  'forms',json((SELECT json_group_array(json_object('type',m.t,'form',m.f,'pronunciationId',
   coalesce((SELECT l.id||'.'||p.rowid FROM pr p WHERE p.lx=l.id AND p.f=m.f),''))) FROM fm m WHERE m.lx=l.id))))
  FROM lx l WHERE l.h=e.h)),
 'examples',json((SELECT json_group_array(json_object('en',x.en,'zh',x.zh,'lexemeId',x.lx,'ukAudio',coalesce(x.au,''),'usAudio',''))
  FROM ex x WHERE x.lx IN (SELECT id FROM lx WHERE h=e.h))),
 'phrases',json((SELECT json_group_array(json_object('text',p.h,'meaningZh',p.zh)) FROM lx p WHERE p.h LIKE e.h||' %'))) b
 FROM (SELECT DISTINCT h FROM lx) e;
INSERT INTO entry SELECT h,b FROM body WHERE h NOT LIKE '% %';
INSERT INTO phrase SELECT h,b FROM body WHERE h LIKE '% %';
-- highlight ranges are [start,end) character offsets of he / hz in the example
INSERT INTO example_markup SELECT e.h,(SELECT json_group_array(json_object(
 'en',json_array(json_array(instr(x.en,x.he)-1,instr(x.en,x.he)-1+length(x.he))),
 'zh',CASE WHEN x.hz='' THEN json_array() ELSE json_array(json_array(instr(x.zh,x.hz)-1,instr(x.zh,x.hz)-1+length(x.hz))) END))
 FROM ex x WHERE x.lx IN (SELECT id FROM lx WHERE h=e.h)) FROM (SELECT DISTINCT h FROM lx WHERE id IN (SELECT lx FROM ex)) e;
INSERT INTO form SELECT m.f,l.h,l.id,coalesce((SELECT l.id||'.'||p.rowid FROM pr p WHERE p.lx=l.id AND p.f=m.f),''),m.t
 FROM fm m JOIN lx l ON l.id=m.lx;
INSERT INTO example_form SELECT DISTINCT form,headword FROM form;
INSERT INTO index_word VALUES('A','a','found','exact'),('brighter','bright','found','form'),('Lina','Lina','missing','proper_name');

INSERT INTO clip SELECT DISTINCT p.au||'_gb','en-gb',0,coalesce(p.f,l.h) FROM pr p JOIN lx l ON l.id=p.lx WHERE p.au NOT NULL
 UNION SELECT DISTINCT p.au||'_us','en-us',0,coalesce(p.f,l.h) FROM pr p JOIN lx l ON l.id=p.lx WHERE p.au NOT NULL
 UNION SELECT au,'en-gb',0,en FROM ex WHERE au NOT NULL UNION SELECT 'walk_orig','en-us',1,'Let''s walk.';
INSERT INTO pic VALUES('img/walk.png','0ab58e'),('img/park.png','5b9e4d'),('img/tree.png','2e7d32'),('img/bird.png','f2a93b');

-- original pages: one per headword (source = key), and alias keys for forms and phrases
INSERT INTO original_page SELECT e.h,e.h,'<!DOCTYPE html><html><head><meta charset="utf-8"><link rel="stylesheet" href="oxford.css">'
 ||'<script src="oxford.js"></script></head><body><div class="entry"><h1>'||e.h||'</h1>'
 ||coalesce((SELECT '<img class="pic" src="'||name||'" alt="">' FROM pic WHERE name='img/'||e.h||'.png'),'')
 ||(SELECT group_concat('<div class="lexeme" id="'||l.id||'"><span class="pos">'||l.pos||'</span>'
  ||coalesce((SELECT group_concat('<span class="phon">BrE '||p.uk||coalesce(' <a class="sound" href="sound://'||p.au||'_gb">▶</a>','')
   ||' NAmE '||coalesce(p.us,p.uk)||coalesce(' <a class="sound" href="sound://'||p.au||'_us">▶</a>','')||'</span>','')
   FROM pr p WHERE p.lx=l.id AND p.f IS NULL),'')||'<p class="def">'||l.zh||'</p>'
  ||coalesce((SELECT '<div class="section closed"><h2 class="toggle">Examples</h2><ul>'
   ||group_concat('<li>'||x.en||' <span class="zh">'||x.zh||'</span></li>','')||'</ul></div>' FROM ex x WHERE x.lx=l.id),'')
  ||coalesce((SELECT '<p class="forms">'||group_concat('<a href="entry://'||m.f||'">'||m.f||'</a>',', ')||'</p>' FROM fm m WHERE m.lx=l.id),'')
  ||'</div>','') FROM lx l WHERE l.h=e.h)
 ||coalesce((SELECT '<div class="section"><h2 class="toggle">Phrasal verbs</h2>'||group_concat('<p id="'||replace(p.h,' ','-')
  ||'"><a href="entry://'||replace(p.h,' ','%20')||'#'||replace(p.h,' ','-')||'">'||p.h||'</a> '||p.zh||'</p>','')||'</div>'
  FROM lx p WHERE p.h LIKE e.h||' %'),'')||'</div></body></html>' FROM (SELECT DISTINCT h FROM lx WHERE h NOT LIKE '% %') e;
UPDATE original_page SET html=replace(html,'</div></body>','<p>Let''s walk. <a class="sound" href="sound://walk_orig">▶</a></p></div></body>')
 WHERE key='walk';
INSERT OR IGNORE INTO original_page SELECT m.f,l.h,NULL FROM fm m JOIN lx l ON l.id=m.lx;
INSERT INTO original_page SELECT h,substr(h,1,instr(h,' ')-1),NULL FROM lx WHERE h LIKE '% %';

-- wordbooks (cet4_eudic and eudic_* keep the index word as it is; Store.entryKey)
INSERT INTO book(id,title,version) VALUES('cet4_eudic','四级核心词（示例）','1'),('eudic_daily','日常口语词（示例）','1'),
('article_walk','示例文章词汇：A Morning Walk','1');
INSERT INTO book_word SELECT 'cet4_eudic',value,1+key/5,key FROM json_each('["walk","morning","friend","music","summer","quiet","bench","bright","plan","smile"]');
INSERT INTO book_word SELECT 'eudic_daily',value,1,key FROM json_each('["home","day","today","talk","like","see"]');
INSERT INTO book_word SELECT 'article_walk',value,1+key/10,key FROM json_each('["every","morning","walk","small","park","near","home","like",
"quiet","air","bird","tree","today","see","old","friend","bench","talk","about","book","music","plan","summer","smile","short","make",
"whole","day","bright"]');
UPDATE book SET word_count=(SELECT count(*) FROM book_word WHERE book=id);
