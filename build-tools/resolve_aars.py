#!/usr/bin/env python3
"""Tiny Gradle-metadata-aware resolver for AndroidX/Google artifacts, using Maven only
to download (.module / .pom / maven-metadata.xml go through `mvn dependency:resolve`).

Why: the POMs of AndroidX artifacts often omit <type>aar</type> on dependencies that
are AARs, and KMP roots redirect to '-android' variants only in Gradle module metadata,
so Maven's own transitive resolution fails. This script computes the flattened graph
once (Gradle semantics: highest requested version wins, constraints included, KMP
'available-at' followed, android variants preferred) and prints <dependency> entries
with the right <type>, each with a wildcard exclusion, to paste into pom.xml.

usage: resolve_aars.py [--roots=FILE] [--pom=pom.xml] main:G:A:V ... test:G:A:V ...
       (pin:G:A:V forces a version; FILE holds such words, '#' comments allowed)
With --pom, the lines between the BEGIN/END generated-dependencies markers are replaced;
otherwise the <dependency> lines are printed. Needs python3 and mvn (downloads go through Maven).
Artifacts not served in the requested version are bumped to the next served one (NOTE on stderr).
"""
import json, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
SKIP_GROUPS = set()          # e.g. things Maven resolves fine by itself
# empty/relocated Kotlin stdlib split artifacts (merged into kotlin-stdlib since 1.8)
DROP = {('org.jetbrains.kotlin', 'kotlin-stdlib-common'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk7'),
        ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk8'),
        # media3-datasource-okhttp asks for OkHttp 4; the app needs OkHttp 5 (okhttp-jvm, same packages)
        ('com.squareup.okhttp3', 'okhttp')}


def vkey(v):
    parts = re.split(r'[.\-+_]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((3, '', int(p)))
        else:
            q = p.lower()
            rank = {'dev': 0, 'alpha': 1, 'beta': 1, 'rc': 1, 'snapshot': 2,
                    'final': 4, 'ga': 4, 'release': 4}.get(re.sub(r'\d+$', '', q), 1)
            # alpha<beta<rc by name order inside rank 1
            m = re.match(r'([a-z]+)(\d*)$', q)
            name, num = (m.group(1), int(m.group(2) or 0)) if m else (q, 0)
            out.append((rank, name, num))
    # "1.0" < "1.0-alpha" is wrong: pad so a release > its pre-releases
    out.append((2.5, '', 0))
    return out


def vmax(a, b):
    return a if vkey(a) >= vkey(b) else b


def path(g, a, v, ext, cls=None):
    return os.path.join(M2, *g.split('.'), a, v, f"{a}-{v}{'-' + cls if cls else ''}.{ext}")


def mvn_fetch(reqs):
    """reqs: list of (g,a,version_or_range,type). Downloads through Maven; failures ignored."""
    if not reqs:
        return
    deps = ''.join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        f"</exclusion></exclusions></dependency>\n" for g, a, v, t in reqs)
    pom = ('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
           '<groupId>p</groupId><artifactId>p</artifactId><version>1</version><packaging>pom</packaging>'
           f'<dependencies>{deps}</dependencies></project>')
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, 'pom.xml'), 'w').write(pom)
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def served_versions(g, a):
    f = os.path.join(M2, *g.split('.'), a, 'maven-metadata-central.xml')
    if not os.path.exists(f):
        return None
    return [e.text for e in ET.parse(f).getroot().iter('version')]


class Meta:
    pass


cache = {}


def load(g, a, v):
    """Return Meta with .variants (runtime/api) or POM info."""
    k = (g, a, v)
    if k in cache:
        return cache[k]
    mf, pf = path(g, a, v, 'module'), path(g, a, v, 'pom')
    m = Meta()
    m.module = None
    if os.path.exists(mf):
        m.module = json.load(open(mf))
    elif os.path.exists(pf):
        m.pom = ET.parse(pf).getroot()
    else:
        return None
    cache[k] = m
    return m


def prefetch(keys):
    need = [(g, a, v, 'module') for g, a, v in keys
            if (g, a, v) not in cache and not os.path.exists(path(g, a, v, 'module'))
            and not os.path.exists(path(g, a, v, 'module') + '.lastUpdated')]
    mvn_fetch(need)


def pick_variant(module, usage):
    best, score = None, -1
    for var in module['variants']:
        at = var.get('attributes', {})
        if at.get('org.gradle.category') != 'library' or at.get('org.gradle.usage') != usage:
            continue
        if at.get('org.gradle.docstype'):
            continue
        plat = at.get('org.jetbrains.kotlin.platform.type')
        env = at.get('org.gradle.jvm.environment')
        s = 0
        if plat == 'androidJvm' or env == 'android':
            s = 3
        elif plat == 'jvm' or plat is None:
            s = 2 if env != 'non-jvm' else -1
        else:
            s = -1
        if s > score:
            best, score = var, s
    return best


def ver_of(d):
    v = d.get('version', {})
    return v.get('strictly') or v.get('requires') or v.get('prefers')


def edges(g, a, v, usage='java-runtime'):
    """returns (deps, constraints, redirect, artifact) ; deps: [(g,a,ver)]"""
    m = load(g, a, v)
    if m is None:
        return None
    if m.module is not None:
        var = pick_variant(m.module, usage)
        if var is None:
            return [], [], None, None
        if 'available-at' in var:
            at = var['available-at']
            return [], [], (at['group'], at['module'], at['version']), None
        deps, cons = [], []
        for d in var.get('dependencies', []):
            if (d.get('attributes') or {}).get('org.gradle.category') in ('platform', 'enforced-platform'):
                continue
            dv = ver_of(d)
            if dv:
                deps.append((d['group'], d['module'], dv.strip('[]')))
        for d in var.get('dependencyConstraints', []):
            dv = ver_of(d)
            if dv:
                cons.append((d['group'], d['module'], dv.strip('[]')))
        files = var.get('files', [])
        art = None
        if files:
            url = files[0]['url']
            ext = url.rsplit('.', 1)[1]
            base = f"{a}-{v}"
            cls = url[len(base) + 1:-(len(ext) + 1)] if url.startswith(base + '-') else None
            art = (ext, cls)
        return deps, cons, None, art
    # POM fallback
    p = m.pom
    packaging = (p.findtext(NS + 'packaging') or 'jar').strip()
    ext = {'bundle': 'jar', 'aar': 'aar', 'pom': None}.get(packaging, 'jar')
    deps = []
    dm = p.find(NS + 'dependencies')
    for d in (dm if dm is not None else []):
        scope = (d.findtext(NS + 'scope') or 'compile').strip()
        if scope not in ('compile', 'runtime') or (d.findtext(NS + 'optional') or '').strip() == 'true':
            continue
        dv = (d.findtext(NS + 'version') or '').strip()
        if not dv or '$' in dv:
            print(f'WARN: unresolved version for {d.findtext(NS+"artifactId")} in {g}:{a}:{v}', file=sys.stderr)
            continue
        deps.append((d.findtext(NS + 'groupId').strip(), d.findtext(NS + 'artifactId').strip(), dv.strip('[]')))
    return deps, [], None, ((ext, None) if ext else None)


def resolve(roots, pins):
    sel = {}
    for g, a, v in roots:
        sel[(g, a)] = vmax(sel.get((g, a), v), v)
    for (g, a), v in pins.items():
        sel[(g, a)] = v
    bumped = {}
    for it in range(50):
        # walk graph from roots with current selection
        requests = {}
        seen = set()
        frontier = [(g, a) for g, a, _ in roots]
        info = {}
        cons_all = []
        while frontier:
            prefetch([(g, a, sel[(g, a)]) for g, a in frontier if (g, a) not in seen])
            nxt = []
            for ga in frontier:
                if ga in seen:
                    continue
                seen.add(ga)
                g, a = ga
                v = sel[ga]
                e = edges(g, a, v)
                if e is None:
                    # version not served: bump to smallest served >= v
                    mvn_fetch([(g, a, f'[{v},)', 'pom')])
                    sv = served_versions(g, a) or []
                    cands = sorted([x for x in sv if vkey(x) >= vkey(v)], key=vkey)
                    rel = [x for x in cands if not re.search(r'alpha|beta|rc|dev', x)]
                    if not (rel or cands):
                        raise SystemExit(f'NOT SERVED: {g}:{a}:{v} (served: {sv})')
                    nv = (rel or cands)[0]
                    print(f'NOTE: {g}:{a}:{v} not served -> {nv}', file=sys.stderr)
                    bumped[ga] = (v, nv)
                    sel[ga] = nv
                    seen.discard(ga)
                    nxt.append(ga)
                    continue
                deps, cons, redirect, art = e
                info[ga] = (redirect, art)
                if redirect:
                    deps = [redirect]
                for dg, da, dv in deps:
                    if (dg, da) in SKIP_GROUPS:
                        continue
                    requests.setdefault((dg, da), []).append(dv)
                    if (dg, da) not in sel:
                        sel[(dg, da)] = dv
                    nxt.append((dg, da))
                cons_all.extend(cons)
            frontier = nxt
        # recompute selection
        new = {}
        for g, a, v in roots:
            new[(g, a)] = vmax(new.get((g, a), v), v)
        for ga, vs in requests.items():
            for v in vs:
                new[ga] = vmax(new.get(ga, v), v)
        for g, a, v in cons_all:
            if (g, a) in new:
                new[(g, a)] = vmax(new[(g, a)], v)
        for ga, v in pins.items():
            new[ga] = v
        for ga, (old, nv) in bumped.items():
            if ga in new and new[ga] == old:
                new[ga] = nv
        changed = {ga for ga in new if sel.get(ga) != new[ga]}
        if not changed and set(new) <= set(sel):
            return {ga: (new[ga],) + info[ga] for ga in new if ga in info}
        sel.update(new)
    raise SystemExit('no fixpoint')


BEGIN = '<!-- BEGIN generated-dependencies (build-tools/resolve_aars.py) -->'
END = '<!-- END generated-dependencies -->'


def main():
    roots = {'main': [], 'test': []}
    pins = {}
    pom = None
    words = []
    for arg in sys.argv[1:]:
        if arg.startswith('--pom='):
            pom = arg[6:]
        elif arg.startswith('--roots='):
            for line in open(arg[8:]):
                words.extend(line.split('#')[0].split())
        else:
            words.append(arg)
    for arg in words:
        kind, g, a, v = arg.split(':')
        if kind == 'pin':
            pins[(g, a)] = v
        else:
            roots[kind].append((g, a, v))
    full = resolve(roots['main'] + roots['test'], pins)
    mainset = resolve(roots['main'], pins) if roots['test'] else full
    out = []
    for (g, a), (v, redirect, art) in sorted(full.items()):
        if redirect or art is None or (g, a) in DROP:
            continue
        ext, cls = art
        scope = 'compile' if (g, a) in mainset else 'test'
        if (g, a) in mainset and mainset[(g, a)][0] != v:
            print(f'NOTE: {g}:{a} main={mainset[(g, a)][0]} test-graph={v} (using {v})', file=sys.stderr)
        out.append((g, a, v, ext, cls, scope))
    lines = []
    for g, a, v, ext, cls, scope in out:
        t = f'<type>{ext}</type>' if ext != 'jar' else ''
        c = f'<classifier>{cls}</classifier>' if cls else ''
        s = '<scope>test</scope>' if scope == 'test' else ''
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{c}{s}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    summary = f'{len(out)} artifacts, {sum(1 for o in out if o[3] == "aar")} aars'
    if pom:
        text = open(pom).read()
        i, j = text.index(BEGIN), text.index(END)
        indent = text[text.rindex('\n', 0, j) + 1:j]
        text = text[:i + len(BEGIN)] + '\n' + '\n'.join(lines) + '\n' + indent + text[j:]
        open(pom, 'w').write(text)
        print(f'{pom}: {summary}', file=sys.stderr)
    else:
        print('\n'.join(lines))
        print(f'<!-- {summary} -->')


if __name__ == '__main__':
    main()
